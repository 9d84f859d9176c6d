/*
 * A Robolectric test of the tiles screen. It checks the grid's three cells, with a
 * first-and-last-name label and a default thumbnail for the third. It waits for a user's picture
 * to download and be shown in that user's cell. It then clicks the third cell to open that
 * resource's day list, and uses my_sched_but to return to resource 101's day.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class TilesTest extends AppTest {
    @Test
    public void resourcesShowPicturesAndOpenTheirDayList() throws Exception {
        openDay().gotoTiles(null);
        GDTiles tiles = (GDTiles) follow();
        GridView grid = tiles.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        // The label puts first and last name on separate lines.
        assertEquals("Grace\nHopper", ((TextView) cell.findViewById(R.id.grid_item_label)).getText().toString());
        View room = grid.getAdapter().getView(2, null, grid);
        assertEquals(R.drawable.thumb_default,
                shadowOf(((ImageView) room.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId());

        RG.User grace = GDLogin.rg.getUser(GDLogin.rg.accountNum, 2);
        // The picture loads off the main thread. This polls up to 100 times, 50 ms apart (about 5
        // s), idling the main looper each round so work posted back to it can run.
        for (int i = 0; i < 100 && grace.imageFile == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(grace.imageFile);
        // getView builds the cell again so that it picks up the now-loaded bitmap.
        cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(grace.imageFile, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.grid_item_image)).getDrawable()).getBitmap());

        // Clicks position 2 with id 2, the same cell that showed thumb_default above.
        grid.performItemClick(null, 2, 2);
        GDDay roomDay = (GDDay) follow();
        assertEquals(103, GDLogin.rg.segment.res_id);
        assertEquals(View.VISIBLE, roomDay.findViewById(R.id.my_sched_but).getVisibility());
        // The expanded day's row must hold the seeded Planning booking at 09:00.
        String today = DayTest.row(roomDay, roomDay.dayAdapter.expanded);
        assertTrue(today, today.contains("Planning") && today.contains("09:00"));

        roomDay.findViewById(R.id.my_sched_but).performClick();
        GDDay mine = (GDDay) follow();
        // my_sched_but goes back to resource 101's segment.
        assertEquals(101, GDLogin.rg.segment.res_id);
        assertNotNull(((BitmapDrawable) ((ImageView) mine.findViewById(R.id.grid_item_image)).getDrawable()).getBitmap());
    }
}
