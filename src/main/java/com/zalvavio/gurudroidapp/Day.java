/*
 * Holds one calendar day, built from epoch milliseconds, with empty lists that DayAdapter fills
 * with that day's bookings and time off.
 */
package com.zalvavio.gurudroidapp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class Day {
	Date date;
	List<RG.Booking> bookings;
	List<RG.TimeOff> downtimes;
	
	public Day(long t) {
		date = new Date(t);
		bookings = new ArrayList<RG.Booking>();
		downtimes = new ArrayList<RG.TimeOff>();
	}	
}
