/*
 * Builds the booking dialog's controls and records each choice in the vals map, which onSelect
 * completes and returns. setupInterface fills the client, project and resource spinners from the
 * current account, then four time spinners whose positions go to hourSel, minuteSel, fromSel and
 * toSel, then a billable switch and two date fields. Spinner, switch and date listeners write vals
 * as the user picks. The time positions become minutes only in onSelect: a duration for a human
 * resource, or a start and end time otherwise, matching the row setupInterface shows.
 */
package com.zalvavio.gurudroidapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Fills booking_popup and keeps vals in step with what is picked. setupInterface may run several
 * times on one dialog: each run selects what vals and the *Sel fields hold.
 */
public class BookingListener extends GDLoader.GDDialogListener {
    /** The 48 half-hour times of a day: position n is minute n*30. */
    static String[] timedItems = new String[48];

    static {
        // Position i gives hour i/2 and minute (i%2)*30, so i=19 is "09:30" and i=47 is "23:30".
        for (int i = 0; i < timedItems.length; i++)
            timedItems[i] = String.format("%02d:%02d", i / 2, i % 2 * 30);
    }

    /**
     * These hold the positions of the hours, minutes, from and to spinners. setupInterface
     * restores them, the listeners overwrite them, and onSelect turns them into minutes.
     */
    public int hourSel, minuteSel, fromSel, toSel;
    /**
     * Its resource_type decides both which row is shown and which fields onSelect sends.
     */
    private final RG.Resource resource;

    public BookingListener(RG.Resource resource) {
        this.resource = resource;
    }

    public void setupInterface(Context act, View content) {
        // Reads the account at GDLogin.rg.accountNum, so its clients, projects and resources must
        // already be loaded. Names and ids are built as parallel arrays, so index i of one matches
        // index i of the other.
        RG.Account a = GDLogin.rg.accounts[GDLogin.rg.accountNum];
        String[] names = new String[a.clients.length];
        int[] ids = new int[a.clients.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = a.clients[i].name;
            ids[i] = a.clients[i].id;
        }
        idSpinner(act, content, R.id.spinner1, "client_id", names, ids);
        names = new String[a.projects.length];
        ids = new int[a.projects.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = a.projects[i].name;
            ids[i] = a.projects[i].id;
        }
        idSpinner(act, content, R.id.project_spinner, "project_id", names, ids);
        names = new String[a.resources.length];
        ids = new int[a.resources.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = a.resources[i].name;
            ids[i] = a.resources[i].id;
        }
        idSpinner(act, content, R.id.resource_spinner, "resource_id", names, ids);

        // Offers 0 to 24 hours and 0 to 50 minutes in steps of 10.
        String[] hours = new String[25];
        for (int i = 0; i < hours.length; i++)
            hours[i] = i + " hrs";
        String[] minutes = new String[6];
        for (int i = 0; i < minutes.length; i++)
            minutes[i] = i * 10 + " mins";
        // Holding the saved positions in an array lets a single loop restore each spinner and bind
        // its listener by index.
        final int[] sel = {hourSel, minuteSel, fromSel, toSel};
        Spinner[] spinners = {spinner(act, content, R.id.hours, hours), spinner(act, content, R.id.minutes, minutes),
                spinner(act, content, R.id.fromTime, timedItems), spinner(act, content, R.id.toTime, timedItems)};
        for (int i = 0; i < spinners.length; i++) {
            // Each listener needs its own final copy of i. The values 0 to 3 follow the spinners
            // array: hours, minutes, from, to.
            final int which = i;
            // The saved position is set before the listener is attached.
            spinners[i].setSelection(sel[i]);
            spinners[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (which == 0) hourSel = position;
                    else if (which == 1) minuteSel = position;
                    else if (which == 2) fromSel = position;
                    else toSel = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // A human resource books a duration; any other books a from–to time. This is the same test
        // onSelect makes.
        boolean human = resource.resource_type.isHuman();
        content.findViewById(R.id.duration_row).setVisibility(human ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.time_row).setVisibility(human ? View.GONE : View.VISIBLE);

        ((Switch) content.findViewById(R.id.billable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Stored as "true" or "false", and only when the switch changes. An untouched
                // switch leaves any billable entry already in vals as it is.
                vals.put("billable", "" + checked);
            }
        });
        // The chosen dates go into vals under start_date and end_date in ISO form.
        datePicker(act, (TextView) content.findViewById(R.id.from_date), "start_date");
        datePicker(act, (TextView) content.findViewById(R.id.to_date), "end_date");
    }

    private Spinner spinner(Context act, View content, int id, String[] items) {
        Spinner spinner = (Spinner) content.findViewById(id);
        spinner.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_spinner_dropdown_item, items));
        return spinner;
    }

    /** Position 0 is "None"; ids[i] stands at position i+1. */
    private void idSpinner(Context act, View content, int id, final String key, String[] names, final int[] ids) {
        // Position 0 is "None", so names shift up by one: ids[i] appears at position i+1.
        String[] items = new String[names.length + 1];
        items[0] = "None";
        System.arraycopy(names, 0, items, 1, names.length);
        Spinner spinner = spinner(act, content, id, items);
        // Preselects the entry whose id, as a string, equals vals' value for key. With no match
        // the spinner stays at "None". If ids repeat, the last match is selected.
        for (int i = 0; i < ids.length; i++)
            if (("" + ids[i]).equals(vals.get(key)))
                spinner.setSelection(i + 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // Picking "None" removes the key, so the request leaves it out.
                if (position == 0) vals.remove(key);
                else vals.put(key, "" + ids[position - 1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void datePicker(final Context act, final TextView text, final String key) {
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the stored date, or on today if there is none. parse reads the ISO form
                // that onDateSet writes.
                LocalDate shown = vals.get(key) == null ? LocalDate.now() : LocalDate.parse(vals.get(key));
                new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // DatePicker months run from 0 while Joda months run from 1, hence the +1
                        // here and the -1 when the dialog opens.
                        LocalDate picked = new LocalDate(year, month + 1, day);
                        vals.put(key, picked.toString());
                        // vals keeps the ISO date while the field shows, for example, "5 March,
                        // 2026".
                        text.setText(picked.toString("d MMMM, YYYY"));
                    }
                }, shown.getYear(), shown.getMonthOfYear() - 1, shown.getDayOfMonth()).show();
            }
        });
    }

    @Override
    public Map<String, String> onSelect(int type, View content) {
        // Details are read only at this point, because the text field has no listener.
        vals.put("details", ((TextView) content.findViewById(R.id.booking_details)).getText().toString());
        if (resource.resource_type.isHuman()) {
            // Hours position 2 and minutes position 3 give 2*60 + 3*10 = 150.
            vals.put("duration", "" + (hourSel * 60 + minuteSel * 10));
        } else {
            // Minutes after midnight: position 19 gives 570, which is 09:30.
            vals.put("start_time", "" + fromSel * 30);
            vals.put("end_time", "" + toSel * 30);
        }
        return vals;
    }
}
