/*
 * Opens GDCalendar from the day screen and checks the Caldroid state. It expects the current month
 * shown, booked days shaded, and the day before the loaded window grey. Selecting a day should
 * list only that day's bookings, and tapping the list should open that day in GDDay. The second
 * test jumps five months ahead and expects the window to reload two months before that month.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.Test;

public class CalendarTest extends AppTest {
    static Date date(LocalDate day) {
        // Turns a LocalDate into a Date at local midnight, the form onSelectDate takes.
        return new Date(day.toDateTimeAtStartOfDay().getMillis());
    }

    /**
     * Matches date4j's YYYY-MM-DD keys against LocalDate's ISO text. It returns 0 when the day has
     * no background, so 0 means unshaded.
     */
    static int shade(CaldroidFragment cal, LocalDate day) {
        for (Map.Entry<DateTime, Drawable> e : cal.getBackgroundForDateTimeMap().entrySet())
            if (e.getKey().format("YYYY-MM-DD").equals(day.toString()))
                return ((ColorDrawable) e.getValue()).getColor();
        return 0;
    }

    @Test
    public void calendarListsADaysBookingsAndOpensItInTheDayList() throws Exception {
        GDDay day = openDay();
        ((NavigationView) day.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        GDCalendar calendar = (GDCalendar) follow();
        CaldroidFragment cal = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        assertEquals(LocalDate.now().getMonthOfYear(), cal.getMonth());
        int booked = calendar.getResources().getColor(R.color.colorPrimaryLight);
        int grey = calendar.getResources().getColor(R.color.lightGrey);
        assertEquals(booked, shade(cal, LocalDate.now().plusDays(2)));
        assertEquals(0, shade(cal, LocalDate.now().plusDays(3)));
        // The day before segment.start lies outside the loaded window and is expected grey.
        assertEquals(grey, shade(cal, GDLogin.rg.segment.start.minusDays(1)));

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        cal.getCaldroidListener().onSelectDate(date(tomorrow), null);
        View list = calendar.findViewById(R.id.listview);
        String shown = DayTest.text(list);
        // The list text is passed as the assertion message, so a failure shows what was listed.
        assertTrue(shown, shown.contains("Website") && shown.contains("Time Off") && !shown.contains("Blue Lake"));

        list.performClick();
        GDDay opened = (GDDay) follow();
        // List positions are one ahead of days indices, so the expanded day is days.get(expanded -
        // 1).
        assertEquals(tomorrow, new LocalDate(opened.dayAdapter.days.get(opened.dayAdapter.expanded - 1).date.getTime()));
    }

    @Test
    public void aMonthOutsideTheWindowLoadsAWindowAroundIt() throws Exception {
        openDay().gotoCalendar(null);
        GDCalendar calendar = (GDCalendar) follow();
        CaldroidFragment cal = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        // The first of the month five months out. If today is in May this is 1 October, and the
        // window is expected to start on 1 August.
        LocalDate later = LocalDate.now().withDayOfMonth(1).plusMonths(5);
        cal.getCaldroidListener().onChangeMonth(later.getMonthOfYear(), later.getYear());
        calendar = (GDCalendar) follow();
        assertEquals(later.minusMonths(2), GDLogin.rg.segment.start);
        cal = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendar1);
        assertEquals(later.getMonthOfYear(), cal.getMonth());
    }
}
