/*
 * Builds the day-by-day list for the segment held in GDLogin.rg. The constructor makes one Day per
 * date from the segment's start to its end, then files each booking duration under its day, along
 * with each time-off span that affects the segment's resource. getView draws one row per day: it
 * lights the weekday image, marks today and lets GDBooking.expand fill the booking area, open for
 * the row at position expanded and collapsed elsewhere. Positions 0 and count-1 are 'Load more'
 * rows, so day i lives at position i+1.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDate;

class DayAdapter extends BaseAdapter {
	
	/**
	 * The constructor sets this to the number of days on or before GDLogin.rg.toFind. Because of
	 * the leading 'Load more' row, that count is also the list position of that date. For example,
	 * if the segment starts on a Monday and toFind is Wednesday, the count is 3; Wednesday is
	 * days[2], which sits at position 3.
	 */
	public int scrollTo = 0;
	public int expanded = -1;
	int res_id = GDLogin.rg.segment.res_id;
	
	/**
	 * Both maps are keyed by the English three-letter weekday names produced by the EEE format in
	 * getView. One map gives the weekday image, the other gives the column from 0 (Sunday) to 6.
	 */
	Map<String, Integer> dow_str_img = new HashMap<String, Integer>();
	Map<String, Integer> dow_str_num;

	private GDSegmented context;
	private final RG.Booking[] bookings;
	LayoutInflater inflater;
	public List<Day> days;
	private RG.Holder rg;

	public DayAdapter(GDSegmented c, RG.Segment seg, RG.Holder hldr) {
		dow_str_img.put("Sun", R.drawable.dow_sunday);
		dow_str_img.put("Mon", R.drawable.dow_monday);
		dow_str_img.put("Tue", R.drawable.dow_tuesday);
		dow_str_img.put("Wed", R.drawable.dow_wednesday);
		dow_str_img.put("Thu", R.drawable.dow_thursday);
		dow_str_img.put("Fri", R.drawable.dow_friday);
		dow_str_img.put("Sat", R.drawable.dow_saturday);
		dow_str_num = new HashMap<String, Integer>();
		dow_str_num.put("Sun", 0);
		dow_str_num.put("Mon", 1);
		dow_str_num.put("Tue", 2);
		dow_str_num.put("Wed", 3);
		dow_str_num.put("Thu", 4);
		dow_str_num.put("Fri", 5);
		dow_str_num.put("Sat", 6);
		rg = hldr;
		context = c;
		bookings = GDLogin.rg.segment.bookings;		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		Date start = null, end = null;
		try {
			start = sdf.parse(GDLogin.rg.segment.start.toString());
			end = sdf.parse(GDLogin.rg.segment.end.toString());
		} catch (ParseException e) {
			Log.i("BeardGuy", "couldnt parse date", e);
		}

		// Count the days up to the date to find; that is where the list scrolls to and expands.
		scrollTo = 0;
		expanded = 0;
		
		days = new ArrayList<Day>();
		// If either bound failed to parse, the list stays empty and only the two 'Load more' rows
		// show.
		if(start== null || end == null)
			return;
		
		try {
			// Formatting and reparsing drops any time of day, so each Day date is a local midnight
			// that getView can compare with today.
			Date day = sdf.parse(sdf.format(new Date(start.getTime()))); 
			// Loop over days
			while (!day.after(end)) {

				Day d = new Day(day.getTime());
				days.add(d);
				if(new LocalDate(day.getTime()).isAfter(GDLogin.rg.toFind) == false) {
					scrollTo++;
					expanded++;
				}				
				// Calendar adds one calendar day rather than a fixed 24 hours, so the dates stay
				// on midnight across clock changes.
				Calendar dayplusone = Calendar.getInstance();
				dayplusone.setTime(day);
				dayplusone.add(Calendar.DATE, 1);
				day = dayplusone.getTime();
			}

			// Loop over bookings
			for(RG.Booking rgb : GDLogin.rg.segment.bookings) {
				Date startBooking = sdf.parse(rgb.start_date);
				Date endBooking = sdf.parse(rgb.end_date);
				// Loop over durations of each booking
				for(RG.Duration rgd : rgb.durations) {
					Date date = sdf.parse(rgd.date);
					// Use start date of segment to work out position in the list
					int daysBetween = Days.daysBetween(new LocalDate(start.getTime()), new LocalDate(date.getTime())).getDays();
					// The query returns bookings overlapping the window; keep to the window's days.
					if(daysBetween < 0 || daysBetween >= days.size())
						continue;
					// A duration dated the 3rd, in a segment starting on the 1st, gives
					// daysBetween 2 and lands in the third Day. A booking with several durations
					// on one day is added once per duration.
					days.get(daysBetween).bookings.add(rgb);
				}
			}

			// Loop over timeoffs
			for(RG.TimeOff rgto : GDLogin.rg.segment.downtimes) {
				// Time off counts only if the segment's resource is among its resource_ids.
				boolean TOAffectsMe = false;
				for(int timeoffID : rgto.resource_ids) {
					if(timeoffID==GDLogin.rg.segment.res_id)
						TOAffectsMe = true;
				}
				if(TOAffectsMe == false)
					continue;

				// The span is clipped to the segment so that every daysBetween below is a valid
				// index. For example, time off from the 28th to the 5th, in a segment running from
				// the 1st to the 10th, covers indices 0 to 4.
				Date timeoffStart = sdf.parse(rgto.from);
				if(new LocalDate(start.getTime()).isAfter(new LocalDate(timeoffStart.getTime())))
					timeoffStart = start;
				LocalDate timeoffEnd = new LocalDate(sdf.parse(rgto.to).getTime());
				if(new LocalDate(end.getTime()).isBefore(timeoffEnd))
					timeoffEnd = new LocalDate(end.getTime());

				for (LocalDate d = new LocalDate(timeoffStart.getTime()); d.isAfter(timeoffEnd) == false; d = d.plusDays(1)) {
					int daysBetween = Days.daysBetween(new LocalDate(start.getTime()), d).getDays();
					days.get(daysBetween).downtimes.add(rgto);				
				}
			}
			
		} catch (ParseException e) {
			Log.i("BeardGuy", "couldnt parse date", e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			convertView = inflater.inflate(R.layout.day_item, parent, false);
		}
		// EEE uses Locale.ENGLISH so its output matches the map keys. The other two formats use
		// the device locale.
		SimpleDateFormat sdf_dow = new SimpleDateFormat("EEE", Locale.ENGLISH);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf_read = new SimpleDateFormat("MMMM d, yyyy");

		LinearLayout bookingLL = (LinearLayout) convertView.findViewById(R.id.booking);
        TextView textView = (TextView) convertView.findViewById(R.id.grid_item_label);
        ImageView [] dayImage = {
        		(ImageView) convertView.findViewById(R.id.day1), 
        		(ImageView) convertView.findViewById(R.id.day2),
        		(ImageView) convertView.findViewById(R.id.day3),
        		(ImageView) convertView.findViewById(R.id.day4),
        		(ImageView) convertView.findViewById(R.id.day5),
        		(ImageView) convertView.findViewById(R.id.day6),
        		(ImageView) convertView.findViewById(R.id.day7)        		        
        };
				
		// These are the 'Load more' rows. Their views are fully reset, since a recycled day row
		// may arrive here.
		if(position == 0 || position == days.size()+1) {
			for(int i = 0; i < 7; i++) {
				dayImage[i].setImageResource(R.drawable.day_faded);
			}
			bookingLL.removeAllViews();
			textView.setText("Load more");		
			return convertView;			
		}		
		
		Day day = days.get(position-1);
		
        String dowStr = sdf_dow.format(day.date);
        int dow_num = dow_str_num.get(dowStr);
		for(int i = 0; i < 7; i++) {
			if(i == dow_num)
				dayImage[i].setImageResource(dow_str_img.get(dowStr));
			else
				dayImage[i].setImageResource(R.drawable.day_faded);				
		}
        String update = "";
		try {
			// today is today's local midnight, so it compares equal with a Day date built the same
			// way in the constructor.
			Date today = sdf.parse(sdf.format(new Date()));
	        	        
			if(day.date.equals(today)) {				
				update += "Today, ";
				convertView.setBackground(context.getResources().getDrawable(R.drawable.border));
			} else {
				convertView.setBackground(context.getResources().getDrawable(android.R.color.transparent));
			}
			update += sdf_read.format(day.date);
			
			// Fill in the bookings and time off, expanded or collapsed.
			if(day.bookings.size() == 0) {
				update += "\nNo bookings"; 
		        if(expanded == position)
		        	update += "\nTap the '+' icon to create a booking on this day";
			}
			// expand clears and refills bookingLL on each call, so a recycled row never keeps the
			// previous day's entries.
			GDBooking.expand(context, expanded == position, bookingLL, res_id, day.bookings, day.downtimes, day.date);
		} catch (ParseException e) {
			Log.i("BeardGuy", "couldnt parse date", e);
		}
                
		textView.setText(update);
		
		return convertView;
	}

	@Override
	public int getCount() {
		// Two extra rows, one 'Load more' row at each end.
		return days.size()+2;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the 'Load more' rows, so callers must check before casting to Day.
		if(position == 0 || position == days.size()+1)
			return null;
		return days.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
