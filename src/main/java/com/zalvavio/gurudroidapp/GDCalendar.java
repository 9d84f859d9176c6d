/*
 * Shows a month calendar for one resource's loaded segment and fills a list with the selected
 * day's entries. Booked days, that resource's downtime days and a month of days on either side of
 * the segment are shaded. segmentLoaded builds a date-to-drawable map once, and a Caldroid
 * listener reapplies it after clearing backgrounds. The shared GDLogin.rg.toFind holds the
 * selected date across month changes and activity restarts. onSelectDate and onChangeMonth call
 * each other, and a month the segment does not cover starts a new GDCalendar with a segment built
 * around that month.
 */
package com.zalvavio.gurudroidapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class GDCalendar extends GDSegmented {
    public static int LOAD_DATA;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setupMenu(R.layout.calendar);
        setupLoader(GDCalendar.class);
    }

    @Override
    protected void segmentLoaded(final RG.Segment seggy) {
        // Built once per loaded segment and captured by the listener, which clears day backgrounds
        // and reapplies this whole map on every selection and month change, so the shading
        // survives highlighting.
        final Map<Date, Drawable> booked = new HashMap<>();

        final CaldroidFragment caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        if(GDLogin.rg.toFind==null)
            GDLogin.rg.toFind = LocalDate.now();
        // The calendar opens on toFind's month, which defaults to today when nothing was selected
        // yet; the same toFind is read again by the initial selection at the end.
        DateTime dtime = GDLogin.rg.toFind.toDateTimeAtStartOfDay();
        args.putInt(CaldroidFragment.MONTH, dtime.getMonthOfYear());
        args.putInt(CaldroidFragment.YEAR, dtime.year().get());
        caldroidFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        // No disabled dates or min/max limits are kept, so grey days outside the segment stay
        // selectable and can lead into the month-change path.
        caldroidFragment.clearDisableDates();
        caldroidFragment.setMinDate(null);
        caldroidFragment.setMaxDate(null);

        // Booking and downtime dates are day strings in year-month-day form; a string that fails
        // to parse skips only that entry, after logging.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (RG.Booking rgb : seggy.bookings) {
            try {
                Date startDate = sdf.parse(rgb.start_date);
                Date endDate = sdf.parse(rgb.end_date);
                Date dt = new Date(startDate.getTime());
                // Both ends are inclusive: a booking from the 3rd to the 5th marks the 3rd, 4th
                // and 5th, a one-day booking marks one day, and an end before the start marks
                // none. Calendar.add rolls over month and year ends.
                while (!dt.after(endDate)) {
                    booked.put(dt, getResources().getDrawable(R.color.colorPrimaryLight));
                    Calendar c = Calendar.getInstance();
                    c.setTime(dt);
                    c.add(Calendar.DATE, 1);
                    dt = c.getTime();
                }
            } catch(ParseException e) {
                Log.i("BeardGuy", "couldnt parse date", e);
            }
            caldroidFragment.refreshView();
        }
        for (RG.TimeOff rgto : seggy.downtimes) {
            boolean TOAffectsMe=false;
            // A downtime only shades days when its resource_ids contain this segment's res_id;
            // repeated ids change nothing.
            for(int id : rgto.resource_ids)
                if(id==seggy.res_id)
                    TOAffectsMe=true;
            if(TOAffectsMe) {
                try {
                    Date startDate = sdf.parse(rgto.from);
                    Date endDate = sdf.parse(rgto.to);
                    Date dt = new Date(startDate.getTime());
                    while (!dt.after(endDate)) {
                        booked.put(dt, getResources().getDrawable(R.color.colorPrimaryLight));
                        Calendar c = Calendar.getInstance();
                        c.setTime(dt);
                        c.add(Calendar.DATE, 1);
                        dt = c.getTime();
                    }
                } catch(ParseException e) {
                    Log.i("BeardGuy", "couldnt parse date", e);
                }
                caldroidFragment.refreshView();
            }
        }

        // Shades the month before seggy.start up to the day before it; because these puts come
        // after the bookings, grey replaces any booked drawable stored under an equal Date key.
        for (LocalDate cdate = seggy.start.minusMonths(1); cdate.isBefore(seggy.start); cdate = cdate.plusDays(1))
            booked.put(new Date(cdate.toDateTimeAtStartOfDay().getMillis()), getResources().getDrawable(R.color.lightGrey));
        // Shades from seggy.end itself through the day before the same day one month later.
        for (LocalDate cdate = seggy.end; cdate.isBefore(seggy.end.plusMonths(1)); cdate = cdate.plusDays(1))
            booked.put(new Date(cdate.toDateTimeAtStartOfDay().getMillis()), getResources().getDrawable(R.color.lightGrey));

        final GDCalendar gdc = this;
        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                final LocalDate selDate = new LocalDate(date.getTime());
                // The month comes from toFind, not from the selected date: with toFind on the 17th
                // of a 30-day month the range is the 1st to the 30th. Only those days are cleared
                // before booked is reapplied, which removes the earlier highlight.
                LocalDate startDateMonth = GDLogin.rg.toFind.withDayOfMonth(1);
                LocalDate endDateMonth = startDateMonth.plusMonths(1).minusDays(1);
                for (LocalDate cdate = startDateMonth; !cdate.isAfter(endDateMonth); cdate = cdate.plusDays(1)) {
                    caldroidFragment.clearBackgroundDrawableForDate(new Date(cdate.toDateTimeAtStartOfDay().getMillis()));
                }
                caldroidFragment.setBackgroundDrawableForDates(booked);
                Log.i("BeardGuy", "range: " + startDateMonth + " < " + selDate + " < " + endDateMonth);
                // A date outside toFind's month becomes the new toFind. The listener is detached
                // while moveToDate runs so callbacks it may raise don't reach this code, and then
                // onChangeMonth is called directly. Its closing onSelectDate call finds the date
                // inside the new month and takes the highlight branch, so the recursion stops
                // after one round.
                if (selDate.isBefore(startDateMonth) || selDate.isAfter(endDateMonth)) {
                    Log.i("BeardGuy", "out of range");
                    GDLogin.rg.toFind = selDate;
                    caldroidFragment.setCaldroidListener(null);
                    caldroidFragment.moveToDate(date);
                    caldroidFragment.setCaldroidListener(this);
                    caldroidFragment.getCaldroidListener().onChangeMonth(selDate.getMonthOfYear(), selDate.getYear());
                } else {
                    //else draw the selected date with contrast highlight
                    caldroidFragment.setBackgroundDrawableForDate(gdc.getResources().getDrawable(R.color.colorPrimaryDark), date);

                    final LinearLayout bookingLL = (LinearLayout) findViewById(R.id.listview);
                    // Fills the listview layout from the segment's bookings and downtimes for this
                    // resource and the chosen date; tapping that layout stores the date in toFind
                    // and opens GDDay.
                    GDBooking.expand(gdc, false, bookingLL, seggy.res_id, seggy.bookings, seggy.downtimes, date);
                    bookingLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GDLogin.rg.toFind = selDate;
                            Intent intent = new Intent(getApplicationContext(), GDDay.class);
                            startActivity(intent);
                        }
                    });
                }
                caldroidFragment.refreshView();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Clears three whole months around the shown one. For month 5 this runs from the
                // first of month 4 up to, but not including, the first of month 7.
                LocalDate clearStart = new LocalDate(year, month, 1).minusMonths(1);
                LocalDate clearEnd = clearStart.plusMonths(3);
                for (LocalDate cdate = clearStart; cdate.isBefore(clearEnd); cdate = cdate.plusDays(1))
                    caldroidFragment.clearBackgroundDrawableForDate(new Date(cdate.toDateTimeAtStartOfDay().getMillis()));
                caldroidFragment.setBackgroundDrawableForDates(booked);
                LocalDate start = new LocalDate(year, month, 1);
                LocalDate end = start.plusMonths(1).minusDays(1);
                Log.i("BeardGuy", "range sm: " + start + " < " + GDLogin.rg.toFind + " < " + end);
                // toFind is kept inside the shown month; otherwise it moves to the month's first
                // day.
                if (GDLogin.rg.toFind.isBefore(start) || GDLogin.rg.toFind.isAfter(end))
                    GDLogin.rg.toFind = start;
                // If the segment misses the first or last day of the shown month, a segment around
                // that month becomes both segment and toLoad and a new GDCalendar is started. This
                // activity still finishes the selection below.
                if (!seggy.checkIn(start) || !seggy.checkIn(end)) {
                    GDLogin.rg.segment = defaultSegmentAround(seggy.res_id, start);
                    GDLogin.rg.toLoad = GDLogin.rg.segment;
                    Intent intent = new Intent(getApplicationContext(), GDCalendar.class);
                    startActivity(intent);
                }
                Log.i("BeardGuy", "toFind2: " + GDLogin.rg.toFind);
                caldroidFragment.getCaldroidListener().onSelectDate(new Date(GDLogin.rg.toFind.toDateTimeAtStartOfDay().getMillis()), null);
                caldroidFragment.refreshView();
            }
        });
        // Initial selection: toFind lies in the month the calendar opened on, so this takes the
        // highlight branch and fills the list.
        caldroidFragment.getCaldroidListener().onSelectDate(new Date(GDLogin.rg.toFind.toDateTimeAtStartOfDay().getMillis()), null);
    }
}
