/*
 * Fills a day row's container with one view per booking duration and per time-off span falling on
 * a given date. It uses detailed layouts when the row is expanded and one-line summaries
 * otherwise. Tapping an expanded booking view opens an edit dialog through
 * GDSegmented.createDialog, then prefills a BookingListener and the dialog's spinners, text fields
 * and switch from the booking. Names for clients, projects, resources, users and time-off types
 * come from lookups on GDLogin.rg for the current account, and the return value counts the entries
 * added.
 */
package com.zalvavio.gurudroidapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.LocalDate;

public class GDBooking {
	
	/**
	 * Array form of the method: it wraps the arrays as lists and delegates to the Iterable
	 * version.
	 */
	public static int expand(final GDSegmented act, final boolean expanded, LinearLayout bookingLL, int res_id, RG.Booking [] bookings, RG.TimeOff [] downtimes, Date checkDate) {
		return expand(act, expanded, bookingLL, res_id,	Arrays.asList(bookings), Arrays.asList(downtimes), checkDate);
		
	}
	
	/**
	 * Returns how many views were added. checkDate must be a local midnight, because the tests
	 * below compare it with dates parsed at midnight. If a parse fails part way, the views added
	 * so far stay and the count reached is returned.
	 */
	public static int expand(final GDSegmented act, final boolean expanded, LinearLayout bookingLL, int res_id, Iterable<RG.Booking>  bookings, Iterable<RG.TimeOff> downtimes, Date checkDate) {
		int time = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Clearing first lets a recycled row be refilled without keeping old entries.
			bookingLL.removeAllViews();
			for(final RG.Booking rgb : bookings) {			
				final RG.Resource resource = GDLogin.rg.getRes(GDLogin.rg.accountNum, rgb.resource_id);
				// Loop over durations of each booking
				for(final RG.Duration rgd : rgb.durations) {
					// Skipping both later and earlier dates leaves only durations exactly on
					// checkDate.
					Date date = sdf.parse(rgd.date);
					if(date.after(checkDate))
						continue;
					if(date.before(checkDate))
						continue;
					time++;

					FrameLayout fl = new FrameLayout(act);
	    			LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    			RG.Project proj = GDLogin.rg.getProject(GDLogin.rg.accountNum, rgb.project_id);
	    			RG.Client clnt = GDLogin.rg.getClient(GDLogin.rg.accountNum, rgb.client_id);
	    			
	    			// Title precedence is project name, then a non-empty client name, then
	    			// non-empty notes, then details. For example, a booking with a client but no
	    			// project shows the client name.
	    			String name = rgb.notes;
	    			if(clnt != null)
	    				name = clnt.name;
	    			if(name.equals(""))
	    				name = rgb.details;
	    			if(proj != null)
	    				name = proj.name;
	    			final String finalName = name;

        			if(expanded == true) {
        				inflater.inflate(R.layout.day_expanded, fl, true);
    				    fl.setOnClickListener(new View.OnClickListener() {	    				    	
    				        @Override
    				        public void onClick(View v) {
    				        	// Editing a booking. Launch a dialog:
    				        	final BookingListener pl = new BookingListener(resource);
    				        	final View content = act.createDialog(R.layout.booking_popup,
    				        			"Editing booking: ", 
    				        			finalName, CreateItem.MODIFY, "bookings", rgb.id, pl);
    				        	
    				        	pl.vals.put("client_id", ""+rgb.client_id);
    				        	pl.setupInterface(act, content);
	    				    	RG.Client [] clients = GDLogin.rg.accounts[GDLogin.rg.accountNum].clients;
	    				    	for(int i = 0; i < clients.length; i++) {
	    				    		RG.Client tmp = clients[i];
	    				        	if(tmp.id == rgb.client_id) {
	    				    			Spinner clientList = (Spinner) content.findViewById(R.id.spinner1);
	    				    			// Index i+1 allows for one leading spinner entry ahead of
	    				    			// the account's clients, so client i sits at position i+1.
	    				    			// The project and resource spinners below use the same
	    				    			// offset.
	    				    			clientList.setSelection(i+1);
	    				    			break;
	    				        	}
	    				    	}

	    				    	pl.vals.put("project_id", ""+rgb.project_id);
	    				    	pl.setupInterface(act, content);
	    				    	RG.Project [] projects = GDLogin.rg.accounts[GDLogin.rg.accountNum].projects;
	    				    	for(int i = 0; i < projects.length; i++) {
	    				    		RG.Project tmp = projects[i];
	    				        	if(tmp.id == rgb.project_id) {
	    				    			Spinner projList = (Spinner) content.findViewById(R.id.project_spinner);
	    				    			projList.setSelection(i+1);
	    				    			break;
	    				        	}
	    				    	}
	    				    	

	    				    	pl.vals.put("resource_id", ""+rgb.resource_id);
	    				    	pl.setupInterface(act, content);
	    				    	RG.Resource [] resources = GDLogin.rg.accounts[GDLogin.rg.accountNum].resources;
	    				    	for(int i = 0; i < resources.length; i++) {
	    				    		RG.Resource tmp = resources[i];
	    				        	if(tmp.id == rgb.resource_id) {
	    				    			Spinner resList = (Spinner) content.findViewById(R.id.resource_spinner);
	    				    			resList.setSelection(i+1);
	    				    			break;
	    				        	}
	    				    	}
	    				    	
	    				    	TextView details = (TextView) content.findViewById(R.id.booking_details);
	    				    	details.setText(rgb.details);
	    				    	
	    				    	TextView from = (TextView) content.findViewById(R.id.from_date);
	    				    	from.setText(LocalDate.parse(rgb.start_date).toString("d MMMM, YYYY"));
	    				    	
	    				    	TextView to = (TextView) content.findViewById(R.id.to_date);
	    				    	to.setText(LocalDate.parse(rgb.end_date).toString("d MMMM, YYYY"));

	    				    	pl.vals.put("start_date", rgb.start_date);
	    				    	pl.vals.put("end_date", rgb.end_date);
	    				    	
	    		    			// Duration is in minutes. For example, 135 gives 2 hours and 15
	    		    			// minutes, and 15/10 = 1 selects minute index 1, so minutes are
	    		    			// rounded down to tens.
	    		    			int delta_h = rgd.duration/60;
	    		    			int delta_m = rgd.duration%60;
	    		    			pl.hourSel = delta_h;
	    		    			pl.minuteSel = delta_m / 10;
	    		    			Spinner hourSel=(Spinner) content.findViewById(R.id.hours);
	    		    			hourSel.setSelection(pl.hourSel);
	    		    			Spinner minuteSel=(Spinner) content.findViewById(R.id.minutes);
	    		    			minuteSel.setSelection(pl.minuteSel);

	    		    			pl.vals.put("billable", ""+rgb.billable);
	    		    			// Start and end times are preset only for non-human resources.
	    		    			// They are minute offsets in 30-minute steps, so a start_time of
	    		    			// 540 selects index 18.
	    		    			if(resource.resource_type.isHuman() == false) {
	    	    		    		pl.fromSel = rgd.start_time/30;
	    	    		    		pl.toSel = rgd.end_time/30;
	    	    		    		Spinner fromTime=(Spinner) content.findViewById(R.id.fromTime);
	    	    		    		fromTime.setSelection(pl.fromSel);
	    	    		    		Spinner toTime=(Spinner) content.findViewById(R.id.toTime);
	    	    		    		toTime.setSelection(pl.toSel);
	    		    			}

	    		    			// toggle flips the switch rather than setting it, so billable
	    		    			// shows as on only if the fresh dialog's switch starts off.
	    		    			if(rgb.billable)
						    		{
						        	Switch billable = (Switch)content.findViewById(R.id.billable);
									billable.toggle();
						    		}
    				  
    				        }
    				    });
    					
	    				TextView detailsTV = (TextView) fl.findViewById(R.id.details);
						detailsTV.setText(rgb.details);
						
						String client = "";
		    			RG.Client rgclient = GDLogin.rg.getClient(GDLogin.rg.accountNum, rgb.client_id);
		    			if(rgclient != null)
		    				client = rgclient.name;
	    				TextView clientTV = (TextView) fl.findViewById(R.id.client);
						clientTV.setText(client);								
						
						String project = "";
		    			RG.Project rgproject = GDLogin.rg.getProject(GDLogin.rg.accountNum, rgb.project_id);
		    			if(rgproject != null)
		    				project = rgproject.name;
	    				TextView projectTV = (TextView) fl.findViewById(R.id.project);
						projectTV.setText(project);

	    				TextView billableTV = (TextView) fl.findViewById(R.id.billable);
						billableTV.setText(rgb.billable ? "Yes" : "No");
						
	    				TextView bookerTV = (TextView) fl.findViewById(R.id.booker);
						bookerTV.setText(rgb.booker.name);
						
	    	    		int delta_h = rgd.duration/60;
	    	    		int delta_m = rgd.duration%60;	        				
	    				TextView durationTV = (TextView) fl.findViewById(R.id.duration);
						durationTV.setText(delta_h+" hrs "+delta_m+" mins");
						
						View startTimeBox = fl.findViewById(R.id.start_time_box);
						// Human resources hide the start time. Other resources show the label at
						// index start_time/30 of BookingListener.timedItems, so 600 minutes gives
						// index 20.
						if(resource.resource_type.isHuman() == true) {
								startTimeBox.setVisibility(View.GONE);
						} else {
							TextView startTime = (TextView) fl.findViewById(R.id.start_time);
							startTimeBox.setVisibility(View.VISIBLE);
							Log.i("BeardGuy", (rgd.start_time/30)+", "+BookingListener.timedItems.length);
							startTime.setText(BookingListener.timedItems[rgd.start_time/30]);
						}				    				
        			} else {
        				// The collapsed view puts the title, the duration and the booker's name
        				// into the day_collapsed layout.
        				inflater.inflate(R.layout.day_collapsed, fl, true);
	    				String update = "";
	    				String duration = "";
	    				update += name;
		    			int delta_h = rgd.duration/60;
		    			int delta_m = rgd.duration%60;		        				
		        		duration += " - "+delta_h+" hrs "+delta_m+" mins";
		        		Log.i("BeardGuy", "booking: "+update);
	    				String bodyUp = "";
	    				bodyUp += "booked by "+rgb.booker.name;
	    				TextView bookTitle;
    					bookTitle = (TextView)fl.findViewById(R.id.booking_title);
    					TextView bookDuration;
    					bookTitle.setText(update);	   			
    					bookDuration = (TextView)fl.findViewById(R.id.booking_duration);
    					bookDuration.setText(duration);
        				TextView bookbody = (TextView)fl.findViewById(R.id.booking_body);
        				bookbody.setText(bodyUp);
    				}

					// Each entry wraps its content in both directions and is appended in iteration
					// order, bookings before time off.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					bookingLL.addView(fl, params);
				}
			}
			// Time off is drawn only when res_id is among its resource_ids and its inclusive
			// from-to range covers checkDate. For example, time off from the 2nd to the 4th shows
			// on the 2nd, 3rd and 4th.
			for(RG.TimeOff rgto : downtimes) {
				boolean TOAffectsMe = false;
				for(int timeoffID : rgto.resource_ids) {
					if(timeoffID==res_id)
						TOAffectsMe = true;
				}
				if(TOAffectsMe == false)
					continue;		
				Date from = sdf.parse(rgto.from);
				Date to = sdf.parse(rgto.to);
				if(from.after(checkDate))
					continue;
				if(to.before(checkDate))
					continue;
				time++;
				
        		FrameLayout fl = new FrameLayout(act);
    			LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			if(expanded == true) {
    				inflater.inflate(R.layout.timeoff_expanded, fl, true);
    				
    				TextView detailsTV = (TextView) fl.findViewById(R.id.details);
					detailsTV.setText(rgto.details);
					
					RG.User rgbooker = GDLogin.rg.getUser(GDLogin.rg.accountNum, rgto.booker_id);
					TextView bookerTV = (TextView) fl.findViewById(R.id.booker);
					bookerTV.setText(rgbooker.first_name+" "+rgbooker.last_name);					

					// An unknown type id still shows, with the raw id in place of the type name.
					RG.TimeOffType rgtype = GDLogin.rg.getTimeOffType(GDLogin.rg.accountNum, rgto.downtime_type_id);
					TextView typeTV = (TextView) fl.findViewById(R.id.type);
					if(rgtype == null) {
						typeTV.setText("Time Off: (id "+rgto.downtime_type_id+")");
					} else {
						typeTV.setText(rgtype.name);
					}
	    			        					
				} else {
				    // Collapsed time off reuses the booking summary layout, with a fixed title and
				    // the booker's name.
				    inflater.inflate(R.layout.day_collapsed, fl, true);
	    			String update = "Time Off";
	    			String body = "Booked by: ";
	    				RG.User booker = GDLogin.rg.getUser(GDLogin.rg.accountNum, rgto.booker_id);
	    				body += booker.first_name+" "+booker.last_name;
	    				TextView bookTitle;
    					bookTitle = (TextView)fl.findViewById(R.id.booking_title);
    					bookTitle.setText(update);	   			
        				TextView bookbody = (TextView)fl.findViewById(R.id.booking_body);
        				bookbody.setText(body);
				}
    							
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				bookingLL.addView(fl, params);
    			
			}
			
		} catch (ParseException e) {
			Log.i("BeardGuy", "couldnt parse date", e);
		}
		// Total of booking durations and time-off spans drawn for checkDate.
		return time;
	}
}
