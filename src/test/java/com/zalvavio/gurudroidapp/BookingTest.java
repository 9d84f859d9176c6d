/*
 * Drives the booking dialog from GDDay against the "northside" account of the test API, then
 * checks the stored booking JSON. One test creates a booking and expects the converted duration
 * and the selected ids. One clears the resource and expects the API's error message with no
 * booking added. One opens an existing booking, edits and saves it, then deletes it.
 */
package com.zalvavio.gurudroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BookingTest extends AppTest {
    /**
     * Searches the account's bookings by id and returns null when the id is absent, which the
     * delete check depends on.
     */
    JsonObject booking(int id) {
        for (com.google.gson.JsonElement b : api.account("northside").getAsJsonArray("bookings"))
            if (b.getAsJsonObject().get("id").getAsInt() == id)
                return b.getAsJsonObject();
        return null;
    }

    static void select(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Idling the main looper delivers onItemSelected, so BookingListener updates vals or its
        // positions before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapTodaysFirstBooking(GDDay day) {
        ListView list = day.findViewById(R.id.listview);
        // Renders the expanded row fresh and clicks the first child of its booking container,
        // which opens that booking's dialog.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(day.dayAdapter.expanded, null, list);
        ((ViewGroup) row.findViewById(R.id.booking)).getChildAt(0).performClick();
    }

    @Test
    public void plusCreatesABookingThatTheListShows() throws Exception {
        GDDay day = openDay();
        shadowOf(day).clickMenuItem(R.id.create_new);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(LocalDate.now().toString("d MMMM, YYYY"), ((TextView) dialog.findViewById(R.id.from_date)).getText().toString());
        assertTrue(((Switch) dialog.findViewById(R.id.billable)).isChecked());
        // Position 1 is the first resource, because position 0 is "None". It is saved below as
        // resource_id 101.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.resource_spinner)).getSelectedItemPosition());
        ((TextView) dialog.findViewById(R.id.booking_details)).setText("Workshop");
        // Client position 2 is the second client, stored below as 202.
        select(dialog, R.id.spinner1, 2);
        select(dialog, R.id.hours, 2);
        // 2 hours plus 3×10 minutes gives the duration of 150 asserted below.
        select(dialog, R.id.minutes, 3);
        dialog.findViewById(R.id.create_button).performClick();
        day = (GDDay) follow();

        // The test expects the API to give the new booking id 10000.
        JsonObject made = booking(10000);
        assertEquals("Workshop", made.get("details").getAsString());
        assertEquals(101, made.get("resource_id").getAsInt());
        assertEquals(202, made.get("client_id").getAsInt());
        assertEquals(150, made.get("duration").getAsInt());
        assertTrue(made.get("billable").getAsBoolean());
        assertEquals(LocalDate.now().toString(), made.get("start_date").getAsString());
        assertTrue(DayTest.row(day, day.dayAdapter.expanded).contains("Workshop"));
    }

    @Test
    public void aRefusedBookingShowsTheApisMessage() throws Exception {
        GDDay day = openDay();
        shadowOf(day).clickMenuItem(R.id.create_new);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Position 0 removes resource_id from vals, so the API refuses with a blank-field message.
        select(dialog, R.id.resource_spinner, 0);
        dialog.findViewById(R.id.create_button).performClick();
        follow();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("resource_id: can't be blank\n", shadowOf(error).getMessage().toString());
        // Still four bookings, so the refused request added nothing.
        assertEquals(4, api.account("northside").getAsJsonArray("bookings").size());
    }

    @Test
    public void anExpandedBookingOpensFilledAndIsUpdatedThenDeleted() throws Exception {
        GDDay day = openDay();
        tapTodaysFirstBooking(day);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Landing page", ((TextView) dialog.findViewById(R.id.booking_details)).getText().toString());
        // Position 1 means the spinner matched vals' id to the first client or project.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.project_spinner)).getSelectedItemPosition());
        // Hours position 4 with minutes at 0 is saved below as a duration of 4*60 = 240.
        assertEquals(4, ((Spinner) dialog.findViewById(R.id.hours)).getSelectedItemPosition());
        assertTrue(((Switch) dialog.findViewById(R.id.billable)).isChecked());
        ((TextView) dialog.findViewById(R.id.booking_details)).setText("Landing page, second draft");
        // Runs pending main-looper work, such as spinner callbacks, before saving.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.create_button).performClick();
        day = (GDDay) follow();
        JsonObject changed = booking(601);
        assertEquals("Landing page, second draft", changed.get("details").getAsString());
        assertEquals(240, changed.get("duration").getAsInt());
        // Fields left alone are sent again unchanged.
        assertEquals(301, changed.get("project_id").getAsInt());

        tapTodaysFirstBooking(day);
        // Reopening the booking, then deleting and confirming, removes it from both the API and
        // the day row.
        ClientsTest.confirmDelete();
        day = (GDDay) follow();
        assertEquals(null, booking(601));
        assertFalse(DayTest.row(day, day.dayAdapter.expanded).contains("Landing page"));
    }
}
