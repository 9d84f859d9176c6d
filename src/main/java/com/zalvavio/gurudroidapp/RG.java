/*
 * Defines Gson-mapped data classes for a booking REST API and a Holder that fetches and caches
 * them with a bearer token. The list getters for users, clients, projects, resources and time-off
 * types build a URL from apiUrl, the account's subdomain and a path, send it through get, and
 * store the parsed array on the chosen Account, so the lookup methods only see what an earlier
 * fetch loaded. getMe must run before getResources, whose name match uses myName, and getResources
 * must find a match before getMyBookings. Writes go through dataReq, which consumes the caller's
 * map and leaves readable error text in GDLogin.error, while segs caches bookings and downtimes
 * per resource and date range.
 */
package com.zalvavio.gurudroidapp;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.LocalDate;

/**
 * Only a namespace for the nested static classes; it has no members of its own.
 */
public class RG
{
    
    /**
     * Profile of the signed-in user from the me endpoint; Gson fills each field from the JSON key
     * of the same name.
     */
    public static class Me
    {
        int id;
        String first_name;
        String last_name;
        String email;
        String timezone;
        String created_at;
        String updated_at;
        String activation_state;
        String image;
        String last_logout_at;
        String last_activity_at;
        String last_login_at;
    }
    
    /**
     * One account from the accounts endpoint; subdomain prefixes every per-account path, and the
     * arrays are replaced by the matching Holder getters.
     */
    public static class Account
    {
        int id;
        String subdomain;
        String name;
        User[] users;
        Client[] clients;
        Project[] projects;
        Resource[] resources;
        Booking[] bookings;
        
        /**
         * Set by getResources to the resource whose name equals the user's full name; null until
         * then, and getMyBookings needs it.
         */
        Resource me_res;
        public Booking[] my_bookings;
        
        boolean loaded;
        /**
         * Filled by getTimeOffTypes; null if that fetch failed or never ran, which getTimeOffType
         * tolerates.
         */
        TimeOffType[] downtime_types;
    }
    
    public static class Resource
    {
        int id;
        String name;
        String color;
        String url;
        ResourceType resource_type;
    }
    
    public static class ResourceType 
    {
        int id;
        String name;
        boolean human;
        
        /**
         * Returns true only when name is exactly "Person", compared case-sensitively.
         */
        public  boolean isHuman()
        {
            return name.equals ("Person");
        }
    }
    
    public static class Client
    {
        int id;
        String name;
        String color;
        boolean archived;
        String notes;
        String updated_at;
    }
    
    public static class Project
    {
        int id;
        int client_id;
        int account_id;
        String name;
        String color;
        String project_code;
        boolean default_billable;
        String notes;
        String url;
    }
    
    public static class TimeOffType
    {
        int id;
        String name;
        int account_id;
        /**
         * Maps the JSON key "default", which is a Java keyword and cannot be a field name.
         */
        @SerializedName("default")
        boolean isDefault;
        String created_at;
        String updated_at;
    }
    
    public static class User
    {
        int id;
        String first_name;
        String last_name;
        String email;
        String timezone;
        String created_at;
        String updated_at;
        String image;
        Bitmap imageFile;
        String last_activity_at;
        String last_login_at;
        String last_logout_at;
        String activation_state;
        String color;
        String report_rights;
        String permissions;
        String client_rights;
        String booking_rights;
        String resource_rights;
        String project_rights;
        boolean owner;
        boolean downloading;
    }
    
    public static class Booker
    {
        int id;
        String name;
        String email;
        String color;
    }
    
    /**
     * Dates stay as the API's strings; each Duration carries its own date.
     */
    public static class Booking
    {
        int id;
        int client_id;
        boolean billable;
        int project_id;
        int resource_id;
        String start_date;
        String end_date;
        String notes;
        Booker booker;
        String created_at;
        String updated_at;
        boolean refreshable;
        String details;
        List<Duration> durations;

    }
    
    public static class Duration
    {
        String date;
        int start_time;
        int end_time;
        int duration;
        boolean waiting;
    }
    
    /**
     * loadSegment fetches these for the whole account over a date range, so resource_ids must be
     * checked to know which resources an entry affects.
     */
    public static class TimeOff
    {
        int creator_id;
        int downtime_type_id;
        int[] resource_ids;
        String from;
        String to;
        int start_time;
        int end_time;
        String timezone;
        String details;
        int booker_id;
    }
            
    /**
     * Identified by res_id with an inclusive start..end range; loadSegment fills bookings and
     * downtimes and keeps the segment in Holder.segs.
     */
    public static class Segment
    {
        public int res_id;
        public LocalDate start;
        public LocalDate end;
        public Booking[] bookings;
        public TimeOff[] downtimes;
        
        /**
         * Inclusive on both ends: a date equal to start or to end returns true, the day before
         * start returns false.
         */
        public boolean checkIn (LocalDate date)
        {
            return (!start.isAfter(date) && !end.isBefore(date));
        }
        
        public Segment ()
        {
        }
        
        /**
         * Copies only the key fields, leaving bookings and downtimes null, so loadSegment on the
         * copy either returns a cached entry with the same key or fetches into the copy.
         */
        public Segment (Segment seg)
        {
            res_id = seg.res_id;
            start = seg.start;
            end = seg.end;
        }
    }
    
    /**
     * Per-session API state: the token, the fetched accounts and the segment cache. Every
     * per-account method takes its own accountNum argument instead of reading the field.
     */
    public static class Holder
    {
        /**
         * -1 until an account is chosen; it is not a valid index into accounts.
         */
        public int accountNum = -1;
        private String token;
        private Me me = null;
        public Account[] accounts;
        public Segment segment;
        public LocalDate toFind = null;
        public boolean baseLoaded;
        /**
         * Static, so one value is shared by every Holder, copies included.
         */
        public static Segment toLoad;
        public static CreateItem citem = null;
        /** Where the API calls go; the start and the tests point it at the stand-in. */
        public static String apiUrl = "https://api.resourceguruapp.com/v1/";
        /**
         * Loaded segments in insertion order, searched linearly by start, end and res_id.
         */
        public List<Segment> segs;
        
        public boolean partialReload = false; 
                
        /**
         * Needs getMe to have run; the first and last name joined by one space is the key
         * getResources and getUser(int, String) compare against.
         */
        public String myName ()
        {
            return me.first_name + " " + me.last_name;
        }
        
        public Holder (String t)
        {
            token = t;
            segs = new ArrayList<> ();
        }
        
        /**
         * Shares me, the accounts array and every Segment object with h; only the segs list is
         * new, so adding or removing segments in one Holder leaves the other's list alone, but
         * changes inside an Account or Segment show in both.
         */
        public Holder (Holder h)
        {
            this (h.token);
            me = h.me;
            accounts = h.accounts;
            baseLoaded = h.baseLoaded;
            partialReload = h.partialReload;
            segs = new ArrayList<> (h.segs);
            accountNum = h.accountNum;
            segment = h.segment;
            toFind = h.toFind;
        }
        
        /**
         * Sends a GET to apiUrl plus endpoint with the token as a Bearer header and parses the
         * whole body into classOf with Gson. On an IOException it calls GDLoader.reset(), sets
         * GDLoader.error and returns null, so callers must handle null.
         */
        public Object get (String endpoint, Class classOf)
        {
            Object o;
            OkHttpClient client = new OkHttpClient ();
            Request request = new Request.Builder()
                                      .url(apiUrl+endpoint)
                                      .addHeader ("Authorization", "Bearer "+token)
                                      .build();
            try
            {
                Response response = client.newCall(request).execute ();
                boolean success = response.isSuccessful ();
                Log.i("GuruDroid","success? "+success);    
                ResponseBody rb = response.body ();
                // string() reads the whole body and closes it, so it can be called only once.
                String res = rb.string();
                if (!success) Log.i("GuruDroid","error: "+res);
                Gson gson = new Gson ();
                o = gson.fromJson (res, classOf);
            }
            catch (IOException ex)
            {
                Log.i ("GuruDroid", "IOException, doing: "+endpoint+" now resetting", ex);
                GDLoader.reset ();
                GDLoader.error = "Network error";
                o = null;
            }
            return o;
        }
        
        public boolean delete (String endpoint, Map<String,String> mp)
        {
            return dataReq ("DELETE",endpoint, mp);
        }
        
        public boolean put (String endpoint, Map<String,String> mp)
        {

            return dataReq ("PUT",endpoint, mp);
        }
        
        public boolean post (String endpoint, Map<String,String> mp)
        {
            return dataReq ("POST",endpoint, mp);
        }
        
        /**
         * Sends the map as multipart form fields with the given method and returns true only for a
         * 2xx status. On failure GDLogin.error gets a readable message; on IOException it returns
         * false and leaves GDLogin.error as it was.
         */
        public boolean dataReq (String type, String endpoint, Map<String,String> mp)
        {
            boolean success;

            OkHttpClient client = new OkHttpClient();
            
            // Moves the map entries into the form body, emptying the map
            MultipartBody.Builder builder = new MultipartBody.Builder ()
                                            .setType(MultipartBody.FORM);
            Iterator<Map.Entry<String,String>> it = mp.entrySet ().iterator ();
            while (it.hasNext()) {
                Map.Entry<String,String> pair = it.next();
                Log.i("GuruDroid", "POSTING: "+pair.getKey()+", "+pair.getValue());
                builder.addFormDataPart(pair.getKey(),pair.getValue());
                // Removing through the iterator avoids ConcurrentModificationException; the
                // caller's map is empty afterwards and must be refilled to resend.
                it.remove();
            }
            RequestBody requestBody = builder.build ();
            
            Request.Builder requestBuilder = new Request.Builder()
                                      .url(apiUrl+endpoint)
                                      .addHeader ("Authorization", "Bearer "+token);
            
            if (type.equals("PUT"))
                    requestBuilder.put (requestBody);
            else if (type.equals("POST"))
                requestBuilder.post(requestBody);
            else if (type.equals ("DELETE"))
                requestBuilder.delete(requestBody);
                                      
            Request request = requestBuilder.build();
            try
            {
                Response response = client.newCall(request).execute ();
                success = response.isSuccessful ();
                Log.i("GuruDroid","post success? "+success);    
                if (!success) {
                    // The body is read only on failure; a successful response is just closed
                    // below.
                    String res = response.body().string();
                    int rescode = response.code ();
                    Log.i("GuruDroid","error: "+res);
                    Log.i("GuruDroid","error msg: "+response.message ());
                    Log.i("GuruDroid","error code: "+response.code ());
                    // Raw body first, so it survives when it is empty or not a field map.
                    GDLogin.error = res;
                    if (res.length () > 0) {
                        // Error body maps field names to lists of messages; keep the first of each
                        Gson gson = new Gson ();
                        // For {"name":["can't be blank"]} the error becomes "name: can't be
                        // blank\n". A body that is not a JSON object of string arrays stays raw.
                        try {
                            Map <String,String[]> resM = gson.fromJson (res, new TypeToken<HashMap<String,String[]>>(){}.getType());
                            GDLogin.error = "";
                            Iterator<Map.Entry<String,String[]>> errit = resM.entrySet ().iterator();
                            while (errit.hasNext ()) {
                                Map.Entry<String,String[]> pair = errit.next ();
                                String[] vals = pair.getValue ();
                                // Fields with an empty message array add nothing, so a body of {}
                                // leaves the error empty.
                                if (vals.length > 0)
                                    GDLogin.error += pair.getKey ()+": "+pair.getValue ()[0]+"\n";
                            }
                        } catch (JsonSyntaxException ex) {
                            GDLogin.error = res;
                        }
                    } else {
                        // Reached only with an empty body; for codes other than 403 and 404 the
                        // error stays empty.
                        if (rescode == 403)
                            GDLogin.error = "You don't have permission to do that";
                        else if (rescode == 404)
                            GDLogin.error = "That item doesn't exist";
                    }  
                }
                // Releases the connection after both a success and a handled failure.
                response.close ();
            }
            catch (IOException ex)
            {
                Log.i ("GuruDroid", "IOException, doing: "+endpoint, ex);
                success = false;
            }

            return success;
        }
        
        /**
         * The result of post is dropped, so a failure shows only through GDLogin.error.
         */
        public void postClient (int accountNum, Map<String,String> mp)
        {
            Account a = accounts[accountNum];
            String subdomain = a.subdomain;
            post (subdomain+"/clients", mp);
        }
        
        public Me getMe ()
        {
            // Cached for myName; a failed fetch sets me to null.
            me = (Me) get ("me", Me.class);
            return me;
        }
        
        public Resource getMeRes (int accountNum)
        {
            Account a = accounts[accountNum];
            return a.me_res;
        }
        
        /**
         * Linear search of resources loaded by getResources; null when no id matches.
         */
        public Resource getRes (int accountNum, int resId)
        {
            Account a = accounts[accountNum];
            for (Resource res : a.resources)
            {
                if (res.id == resId)
                {
                    return res;
                }
            }
            return null;
        }
        
        /**
         * Replaces the whole accounts array, so lists, me_res and bookings stored on the old
         * Account objects are lost, then logs the parsed result as JSON.
         */
        public Account[] getAccounts ()
        {
            accounts = (Account[]) get ("accounts", Account[].class);   
            Gson gson = new Gson ();
            Log.i("GuruDroid", ""+gson.toJson (accounts));
            return accounts;
        }
        
        public TimeOffType[] getTimeOffTypes (int accountNum)
        {
            TimeOffType[] dtts = null; 
            Account a = accounts[accountNum];
            // Any exception leaves dtts null; it is stored on the account either way, clearing
            // earlier types.
            try
            {
                dtts = (TimeOffType[]) get (a.subdomain+"/downtime_types", TimeOffType[].class);
            }
            catch (Exception ex)
            {
                Log.i("GuruDroid", "Sometimes, you know, things just don't work!");
            }
            a.downtime_types = dtts;
            return dtts;
        }
        
        public Resource[] getResources (int accountNum)
        {
            Account a = accounts[accountNum];
            Resource [] resources = (Resource []) get (a.subdomain + "/resources?limit=0", Resource[].class);
            a.resources = resources;

            // The first resource whose name equals myName() wins. If none matches, or the fetch
            // failed, me_res keeps its previous value.
            if (resources != null)
            {
                for (Resource r : resources)
                {
                    if (r.name.equals (myName ()))
                    {
                        Log.i("GuruDroid", "Found me!, acc#: "+accountNum+", id: "+r.id+", name: "+r.name);
                        a.me_res = r;
                        break;
                    }
                }
            }
            if (a.me_res == null) Log.i("GuruDroid","couldnt find me");
            return resources;
        }
        
        public Booking[] getMyBookings (int accountNum)
        {
            Account a = accounts[accountNum];
            // Needs a.me_res from getResources; the path embeds that resource's id.
            Booking[] my_bookings = (Booking[]) get (a.subdomain + "/resources/" + a.me_res.id + "/bookings", Booking[].class);
            a.my_bookings = my_bookings;
            return my_bookings;
        }
        
        /**
         * Drops the first segment with the same start, end and res_id as s. The break is required:
         * continuing a for-each after removing from the list throws
         * ConcurrentModificationException.
         */
        public void removeSeg (int accountNum, Segment s)
        {
            for (Segment seg : segs)
            {
                if (seg.start.compareTo (s.start) == 0 && seg.end.compareTo (s.end) == 0 &&
                    seg.res_id == s.res_id)
                {
                    segs.remove (seg);
                    break;
                }
            }
        }
        
        /**
         * Matches by key, not identity, and returns the cached object, which holds the fetched
         * bookings and downtimes.
         */
        public Segment getSegmentSync (int accountNum, Segment s)
        {
            for (Segment seg : segs)
            {
                if (seg.start.compareTo (s.start) == 0 && seg.end.compareTo (s.end) == 0 && 
                    seg.res_id == s.res_id)
                {
                    return seg;
                }
            }
            return null;
        }
            
        /**
         * Returns cached bookings when a matching segment exists, even if that earlier fetch gave
         * null. Otherwise it fetches into s itself, bookings for s.res_id and downtimes for the
         * whole account between start and end, and appends s to segs so s becomes the cache entry.
         */
        public Booking[] loadSegment (int accountNum, Segment s)
        {
            Log.i("GuruDroid", "loading segment: "+s.start+", "+s.end);
            Segment seg = getSegmentSync (accountNum, s);
            if (seg != null)
            {
                return seg.bookings;
            }
            Account a = accounts[accountNum];
            // LocalDate prints in ISO year-month-day form, which goes into the start_date and
            // end_date query values.
            s.bookings = (Booking[]) get(a.subdomain + "/resources/" + s.res_id + "/bookings?start_date=" + s.start + "&end_date=" + s.end, Booking[].class);
            s.downtimes = (TimeOff[]) get(a.subdomain + "/downtimes?from=" +s.start+"&to="+s.end, TimeOff[].class);
            segs.add (s);
            return s.bookings;
        }
        
        public User[] getUsers (int accountNum)
        {
            Account a = accounts[accountNum];
            User [] users = (User[]) get (a.subdomain + "/users?limit=0", User[].class);
            a.users = users;
            return users;
        }
        
        public Project[] getProjects (int accountNum)
        {
            Account a = accounts[accountNum];
            Project [] projects = (Project[]) get (a.subdomain + "/projects?limit=0", Project[].class);
            a.projects = projects;
            return projects;
        }
        
        public Client[] getClients (int accountNum)
        {
            Account a = accounts[accountNum];
            Client [] clients = (Client[]) get (a.subdomain + "/clients?limit=0", Client[].class);
            a.clients = clients;
            return clients;
        }
        
        /**
         * Compares first and last name joined by one space, the format myName uses; the first
         * match wins and users must already be loaded by getUsers.
         */
        public User getUser (int accountNum, String fullname)
        {
            Account a = accounts[accountNum];
            for (User u : a.users)
            {
                String name = u.first_name + " "+ u.last_name;
                if (name.equals(fullname)) return u;
            }
            return null;
        }
        
        public User getUser (int accountNum, int userId)
        {
            Account a = accounts[accountNum];
            for (User u : a.users)
            {
                if (u.id == userId) return u;
            }
            return null;
        }
        
        public String getSubdomain (int accountNum)
        {
            Account a = accounts[accountNum];
            return a.subdomain;
        }
        
        /**
         * Needs getClients to have loaded clients; null when the id is absent.
         */
        public Client getClient (int accountNum, int clientId)
        {
            Account a = accounts[accountNum];
            for (Client c : a.clients)
            {
                if (clientId == c.id) return c;
            }
            return null;
        }
        
        /**
         * Needs getProjects to have loaded projects; null when the id is absent.
         */
        public Project getProject (int accountNum, int projId)
        {
            Account a = accounts[accountNum];
            for (Project p : a.projects)
            {
                if (projId == p.id) return p;
            }
            return null;
        }
        
        /**
         * Unlike the other lookups, an unloaded or failed type list yields null instead of
         * failing.
         */
        public TimeOffType getTimeOffType (int accountNum, int typeId)
        {
            Account a = accounts[accountNum];
            if (a.downtime_types != null) {
                for (TimeOffType p : a.downtime_types)
                {
                    if (typeId == p.id) return p;
                }
            }
            return null;
        }
    }
}
