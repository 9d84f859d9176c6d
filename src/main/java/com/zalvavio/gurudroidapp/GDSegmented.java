/*
 * Base for screens that show one resource's schedule over a span of months, which is held in
 * GDLogin.rg.segment. loaded() fills in a default segment and date and asks for the cached
 * segment. It then either passes the segment to segmentLoaded and updates the header, or sets
 * toLoad and restarts the activity. Navigation methods replace the segment, set toFind and restart
 * the activity, so GDLogin.rg carries the state from one screen instance to the next.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.joda.time.LocalDate;

public abstract class GDSegmented extends GDLoader {
    /**
     * Months on each side of the base month, and also the step that shiftSegment moves by.
     */
    private static final int range = 2;

    public static RG.Segment defaultSegmentMe()
    {
        // With no account chosen, falls back to the first account; returns null when that account
        // has no own resource.
        if(GDLogin.rg.accountNum<0)
        {
            Log.i("BeardGuy","didn't have an account selected");
            GDLogin.rg.accountNum=0;
        }
        RG.Resource meRes = GDLogin.rg.getMeRes(GDLogin.rg.accountNum);
        if(meRes==null)
            return null;
        return defaultSegment(meRes.id);
    }

    @Override
    public void doPartialReload() {
        GDLogin.rg.partialReload=true;
        GDLogin.rg.removeSeg(GDLogin.rg.accountNum,GDLogin.rg.segment);
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        startActivity(intent);
    }

    public static RG.Segment defaultSegment(int res_id)
    {
        return defaultSegmentAround(res_id,LocalDate.now());
    }
    public static RG.Segment defaultSegmentAround(int res_id, LocalDate ld) {
        RG.Segment seg = new RG.Segment();
        seg.res_id=res_id;
        // Example: for any day in month M, start is the first of M-2 and end is the first of M+2,
        // so the span always begins and ends on a month start.
        seg.start = ld.withDayOfMonth(1);
        seg.start = seg.start.minusMonths(range);
        seg.end = ld.withDayOfMonth(1);
        seg.end = seg.end.plusMonths(range);
        return seg;
    }

    public static RG.Segment shiftSegment(RG.Segment seg,int num) {
        RG.Segment newSeg = new RG.Segment(seg);
        // Both ends move by num*range months: num 1 moves the span two months later and num -1 two
        // months earlier. The four-month span keeps its length and overlaps its neighbour by two
        // months.
        newSeg.start= newSeg.start.plusMonths(num*range);
        newSeg.end= newSeg.end.plusMonths(num*range);
        return newSeg;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.goto_today) {
            if(isLoading())
                return true;
            // Rebuilds the span around today for the resource already shown, not for the user's
            // own resource.
            GDLogin.rg.segment = defaultSegment(GDLogin.rg.segment.res_id);
            GDLogin.rg.toLoad=GDLogin.rg.segment;
            GDLogin.rg.toFind=LocalDate.now();
            Intent intent = new Intent(getApplicationContext(), this.getClass());
            startActivity(intent);
        }
        else
        {
            super.onOptionsItemSelected(item);
        }
        return true;
    }
    public void gotoMe(View v)
    {
        // If this is null, loaded() tries the default again and logs out if it is still null.
        GDLogin.rg.segment=defaultSegmentMe();
        GDLogin.rg.toFind=LocalDate.now();
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.day_menu, menu);
        return true;
    }

    @Override
    public void setupMenu(int view)
    {
        // The view argument is not passed up. The shared segmented layout goes into the drawer,
        // and the screen's own layout is inflated into its segmented_content frame.
        super.setupMenu(R.layout.segmented);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout content = (FrameLayout) findViewById(R.id.segmented_content);
        inflater.inflate(view, content, true);
    }

    protected abstract void segmentLoaded(RG.Segment segSearch);

    @Override
    protected void loaded()
    {
        if(GDLogin.rg.segment==null) {
            RG.Segment seg = defaultSegmentMe();
            GDLogin.rg.segment=seg;
        }
        if(GDLogin.rg.toFind==null) {
            GDLogin.rg.toFind = LocalDate.now();
        }

        // Still null means the account has no own resource, so there is nothing to show.
        if(GDLogin.rg.segment==null) {
            Log.i("BeardGuy", "Null segment");
            logout();
        }
        else
        {
            RG.Segment got_segment = GDLogin.rg.getSegmentSync(GDLogin.rg.accountNum,GDLogin.rg.segment);
            if(got_segment!=null)
            {
                GDLogin.rg.segment=got_segment;
                Log.i("BeardGuy","loaded: "+GDLogin.rg.segment.start+" - "+GDLogin.rg.segment.end);
                segmentLoaded(GDLogin.rg.segment);

                RG.Resource res=GDLogin.rg.getRes(GDLogin.rg.accountNum,GDLogin.rg.segment.res_id);
                Log.i("BeardGuy","checking GDLogin.rg.segment.res_id: "+GDLogin.rg.segment.res_id);
                final Button button = (Button) findViewById(R.id.my_sched_but);
                // hide the "my schedule" button when already showing the own schedule
                RG.Resource meRes=GDLogin.rg.getMeRes(GDLogin.rg.accountNum);
                if(meRes!=null && res.id==meRes.id)
                    button.setVisibility(View.GONE);
                else button.setVisibility(View.VISIBLE);

                // Passing a null grid makes a missing photo download straight into this screen's
                // image view.
                GDResource.expand(res,this,null);
            }
            else
            {
                // segment not cached yet: restart so the loader fetches it
                GDLogin.rg.toLoad=GDLogin.rg.segment;
                Intent intent = new Intent(getApplicationContext(), getClass());
                startActivity(intent);
            }
        }
    }
}
