/*
 * Checks GDDay's list and the RG segment window behind it, by flattening rows to their visible
 * text. The tests cover the opening state on the user's resource with today expanded, and toggling
 * the expansion. They also cover a German default locale, a network failure, and a booking that
 * ends inside the window. The rest cover paging with Load more and Today, the month arithmetic of
 * segments, and the segment cache.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.LocalDate;
import org.junit.Test;

public class DayTest extends AppTest {
    /** The visible text of a view and its children. */
    static String text(View view) {
        // Walks depth first. A TextView adds its text and "\n", and a ViewGroup recurses only into
        // VISIBLE children, so GONE or INVISIBLE subtrees drop out.
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
                    all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static String row(GDDay day, int position) {
        ListView list = day.findViewById(R.id.listview);
        // Renders the row fresh each call, with no recycled view.
        return text(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void dayListOpensOnTheUsersTodayExpanded() throws Exception {
        GDDay day = openDay();
        assertEquals(101, GDLogin.rg.segment.res_id);
        // The window starts on the first of the month two months back; for example, 20 May gives 1
        // March.
        assertEquals(LocalDate.now().withDayOfMonth(1).minusMonths(2), GDLogin.rg.segment.start);
        assertEquals("Ada\nLovelace", ((TextView) day.findViewById(R.id.grid_item_label)).getText().toString());
        assertEquals(View.GONE, day.findViewById(R.id.my_sched_but).getVisibility());
        int today = day.dayAdapter.expanded;
        // Today is both the expanded row and the scroll target.
        assertEquals(today, day.dayAdapter.scrollTo);
        String expanded = row(day, today);
        assertTrue(expanded.startsWith("Today, "));
        for (String shown : new String[]{"Landing page", "Harbor Foods", "Website", "Yes", "Ada Lovelace", "4 hrs 0 mins",
                "Family trip", "Vacation"})
            assertTrue(shown, expanded.contains(shown));

        ListView list = day.findViewById(R.id.listview);
        // Clicking the next row moves the expansion, so today's row renders collapsed. Clicking it
        // again sets expanded to -1.
        list.performItemClick(null, today + 1, 0);
        assertEquals(today + 1, day.dayAdapter.expanded);
        String collapsed = row(day, today);
        assertTrue(collapsed, collapsed.contains("Website\n - 4 hrs 0 mins\nbooked by Ada Lovelace"));
        assertTrue(collapsed.contains("Time Off\n\nBooked by: Ada Lovelace"));
        // Ten days before today is expected to have no bookings.
        assertTrue(row(day, today - 10).contains("No bookings"));
        list.performItemClick(null, today + 1, 0);
        assertEquals(-1, day.dayAdapter.expanded);
    }

    @Test
    public void aNonEnglishLocaleStillShowsTheDays() throws Exception {
        java.util.Locale before = java.util.Locale.getDefault();
        // The default locale is restored in finally so the other tests are unaffected.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            GDDay day = openDay();
            assertTrue(row(day, day.dayAdapter.expanded).contains("Landing page"));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void aNetworkErrorLeavesResourcesAndBookingsEmpty() {
        RG.Holder holder = new RG.Holder(api.token);
        holder.getAccounts();
        // Stopping the API after accounts load makes the later requests fail. Both calls return
        // null and GDLoader.error reads "Network error".
        api.stop();
        assertNull(holder.getResources(0));
        RG.Segment seg = GDSegmented.defaultSegment(101);
        assertNull(holder.loadSegment(0, seg));
        assertEquals("Network error", GDLoader.error);
    }

    @Test
    public void aBookingThatCrossesTheWindowFillsOnlyItsDaysInside() throws Exception {
        GDDay day = openDay();
        // Row i shows day start + (i-1). The Blue Lake Books booking must appear on every day up
        // to 50 days ago and on none after.
        LocalDate first = GDLogin.rg.segment.start, last = LocalDate.now().minusDays(50);
        for (int i = 1; i <= day.dayAdapter.days.size(); i++) {
            LocalDate date = first.plusDays(i - 1);
            assertEquals(date.toString(), !date.isAfter(last), row(day, i).contains("Blue Lake Books"));
        }
    }

    @Test
    public void loadMoreAndTodayMoveTheWindow() throws Exception {
        GDDay day = openDay();
        LocalDate start = GDLogin.rg.segment.start;
        ListView list = day.findViewById(R.id.listview);
        // Position size+1 is the row after the last day, which pages forward two months. Row 0
        // then reads "Load more", which pages back.
        list.performItemClick(null, day.dayAdapter.days.size() + 1, 0);
        day = (GDDay) follow();
        assertEquals(start.plusMonths(2), GDLogin.rg.segment.start);
        assertEquals("Load more", row(day, 0).trim());

        ((ListView) day.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        day = (GDDay) follow();
        assertEquals(start, GDLogin.rg.segment.start);

        list = day.findViewById(R.id.listview);
        list.performItemClick(null, day.dayAdapter.days.size() + 1, 0);
        day = (GDDay) follow();
        // Today moves a forward-paged window back to its original start.
        shadowOf(day).clickMenuItem(R.id.goto_today);
        day = (GDDay) follow();
        assertEquals(start, GDLogin.rg.segment.start);
        assertTrue(row(day, day.dayAdapter.expanded).startsWith("Today, "));
    }

    @Test
    public void segmentWindowsAreWholeMonthsAroundTheDay() {
        // Around 20 May 2026 the window runs from 1 March to 1 July. A shift of +1 moves both ends
        // two months later, and -1 moves them two months earlier, keeping res_id. checkIn includes
        // both ends.
        RG.Segment seg = GDSegmented.defaultSegmentAround(7, new LocalDate(2026, 5, 20));
        assertEquals(new LocalDate(2026, 3, 1), seg.start);
        assertEquals(new LocalDate(2026, 7, 1), seg.end);
        RG.Segment next = GDSegmented.shiftSegment(seg, 1);
        assertEquals(new LocalDate(2026, 5, 1), next.start);
        assertEquals(new LocalDate(2026, 9, 1), next.end);
        assertEquals(new LocalDate(2026, 1, 1), GDSegmented.shiftSegment(seg, -1).start);
        assertEquals(7, next.res_id);
        assertTrue(seg.checkIn(new LocalDate(2026, 3, 1)));
        assertTrue(seg.checkIn(new LocalDate(2026, 7, 1)));
        assertFalse(seg.checkIn(new LocalDate(2026, 7, 2)));
        assertFalse(seg.checkIn(new LocalDate(2026, 2, 28)));
    }

    @Test
    public void theSegmentCacheServesAWindowWithoutARequest() {
        // Any request with this token would fail, so a result here must come from the cache.
        RG.Holder holder = new RG.Holder("no token");
        RG.Segment cached = GDSegmented.defaultSegmentAround(7, new LocalDate(2026, 5, 20));
        cached.bookings = new RG.Booking[0];
        holder.segs.add(cached);
        // A copy with equal fields hits the cache, so lookup goes by value, not identity.
        RG.Segment same = new RG.Segment(cached);
        // accounts is null: a request would fail before it was made
        assertSame(cached.bookings, holder.loadSegment(0, same));
        assertSame(cached, holder.getSegmentSync(0, same));
        // A different res_id misses.
        same.res_id = 8;
        assertNull(holder.getSegmentSync(0, same));
        // Removing with res_id 8 leaves the cached window. A copy of cached then removes it.
        holder.removeSeg(0, same);
        assertNotNull(holder.getSegmentSync(0, cached));
        holder.removeSeg(0, new RG.Segment(cached));
        assertNull(holder.getSegmentSync(0, cached));
    }
}
