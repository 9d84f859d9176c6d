/*
 * Lists the days of the loaded segment for one resource, with a row before and after them that
 * moves to the previous or next segment. One day row at a time can be expanded. Rows are offset by
 * one: position 0 is the earlier-segment row, positions 1 to days.size() are days, and
 * days.size()+1 is the later-segment row, so dayAdapter.expanded maps to days.get(expanded - 1).
 * The expanded day is written to GDLogin.rg.toFind and becomes the default date of the
 * create-booking dialog opened from the plus menu.
 */
package com.zalvavio.gurudroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class GDDay extends GDSegmented {
    DayAdapter dayAdapter;
    public static Date date;
    public static int LOAD_DATA;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setupMenu(R.layout.day);
        setupLoader(GDDay.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isLoading() && item.getItemId() == R.id.create_new) {
            BookingListener pl = new BookingListener(GDLogin.rg.getRes(GDLogin.rg.accountNum, GDLogin.rg.segment.res_id));
            pl.vals.put("resource_id", "" + GDLogin.rg.segment.res_id);
            // With a day expanded, the new booking starts and ends on that day; expanded holds a
            // list position, hence the minus one.
            if (dayAdapter.expanded > -1) {
                pl.vals.put("start_date", "" + new LocalDate(dayAdapter.days.get(dayAdapter.expanded - 1).date.getTime()));
                pl.vals.put("end_date", "" + new LocalDate(dayAdapter.days.get(dayAdapter.expanded - 1).date.getTime()));
            }
            View content = createDialog(R.layout.booking_popup, "Creating a booking", "", CreateItem.CREATE, "bookings", -1, pl);
            pl.setupInterface(this, content);
            ((TextView) content.findViewById(R.id.from_date)).setText(LocalDate.parse(pl.vals.get("start_date")).toString("d MMMM, YYYY"));
            ((TextView) content.findViewById(R.id.to_date)).setText(LocalDate.parse(pl.vals.get("end_date")).toString("d MMMM, YYYY"));
            pl.setupInterface(this, content);
            RG.Resource[] resources = GDLogin.rg.accounts[GDLogin.rg.accountNum].resources;
            // Spinner positions are one ahead of the resources array, so the segment's resource at
            // index i is chosen with i + 1; the loop stops at the first id match.
            for (int i = 0; i < resources.length; i++) {
                RG.Resource tmp = resources[i];
                if (tmp.id == GDLogin.rg.segment.res_id) {
                    ((Spinner) content.findViewById(R.id.resource_spinner)).setSelection(i + 1);
                    break;
                }
            }
            // The booking defaults to billable, and the form's switch is toggled to match.
            pl.vals.put("billable", "true");
            ((Switch) content.findViewById(R.id.billable)).toggle();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (canLoad())
            getMenuInflater().inflate(R.menu.plus, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void segmentLoaded(final RG.Segment seggy) {
        ListView listview = findViewById(R.id.listview);
        dayAdapter = new DayAdapter(this, seggy, GDLogin.rg);
        listview.setAdapter(dayAdapter);
        listview.setClickable(true);
        final List<Day> days = dayAdapter.days;

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                // The first and last rows shift the shared segment back or forward by one, store
                // the edge day of the current list as toFind, and start a fresh GDDay to load the
                // new segment.
                if (position == 0) {
                    GDLogin.rg.segment = shiftSegment(GDLogin.rg.segment, -1);
                    GDLogin.rg.toLoad = GDLogin.rg.segment;
                    GDLogin.rg.toFind = new LocalDate(days.get(0).date.getTime());
                    Intent intent = new Intent(getApplicationContext(), GDDay.class);
                    startActivity(intent);
                }
                if (position == days.size() + 1) {
                    GDLogin.rg.segment = shiftSegment(GDLogin.rg.segment, 1);
                    GDLogin.rg.toLoad = GDLogin.rg.segment;
                    GDLogin.rg.toFind = new LocalDate(days.get(days.size() - 1).date.getTime());
                    Intent intent = new Intent(getApplicationContext(), GDDay.class);
                    startActivity(intent);
                }
                Log.i("BeardGuy", "touched " + position + " / " + days.size());
                // Tapping the expanded row collapses it, and the two segment-shift rows never
                // expand. Any other row expands and becomes toFind: with seven days, tapping
                // position 3 expands days.get(2), and tapping it again sets expanded back to -1.
                if (dayAdapter.expanded == position)
                    dayAdapter.expanded = -1;
                else if (position - 1 < 0 || position - 1 >= dayAdapter.days.size()) {

                } else {
                    dayAdapter.expanded = position;
                    GDLogin.rg.toFind = new LocalDate(dayAdapter.days.get(dayAdapter.expanded - 1).date.getTime());
                }
                // Redraws the visible rows so the adapter shows the new expanded state.
                listview.invalidateViews();
            }
        });
        int scrollTo = dayAdapter.scrollTo;

        // Scrolls to the row the adapter computed when it was built.
        listview.setSelection(scrollTo);
    }
}
