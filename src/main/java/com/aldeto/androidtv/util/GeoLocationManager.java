/*
 * Looks up the public-IP location on a background thread, keeps the JSON reply in a static field,
 * and keeps a comma-separated history of country codes in internal storage. The thread fetches
 * from a public IP geolocation service, builds the country list, notifies MainFragment and saves
 * the list. The getters read fields from the stored reply and return an empty string until one
 * exists.
 */
package com.aldeto.androidtv.util;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.network.Requests;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationManager {
    /**
     * Replaced only after a reply parses and has a countryCode; otherwise it stays null or keeps
     * an earlier reply.
     */
    private static JSONObject sGeoLocationInfo;


    public static JSONObject getGeoLocationInfo() {
        return sGeoLocationInfo;
    }

    public static Thread asyncRetrieveGeoLocation() {
        Thread geoLocationRetrievalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                retrieveGeoLocation();
          }
        }, "geo-location-retrieval-thread");

        geoLocationRetrievalThread.start();
        // Returned so callers can wait for the lookup with join.
        return geoLocationRetrievalThread;
    }

    private static void retrieveGeoLocation() {
        String country = "";

        String response = new Requests().getHttpResponse("http://ip-api.com/json", null, null, null, null);
        if(response.isEmpty()){
            // retry once
            response = new Requests().getHttpResponse("http://ip-api.com/json", null, null, null, null);
        }
        if(!response.isEmpty()){
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // If the reply lacks countryCode, getString throws. sGeoLocationInfo is then not
                // replaced and country stays empty.
                country = jsonResponse.getString("countryCode");
                sGeoLocationInfo = jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The current country goes first, then the saved codes minus the current one. Saved
        // "DE,FR" with current "FR" gives [FR, DE], which is written back as "FR,DE".
        ArrayList<String> locations = new ArrayList<>();
        if(!country.isEmpty()) {
            locations.add(country);
        }

        //append saved locations from internal storage, skipping the current country
        Context context = Utils.getMainContext();
        // Without a context the list is neither announced nor saved, though sGeoLocationInfo may
        // already have been updated.
        if(context != null) {
            String savedLocations = Utils.loadFromInternalStorage(context, "geo_locations");
            if (savedLocations != null) {
                String[] locationNames = TextUtils.split(savedLocations, ",");
                for (String location : locationNames) {
                    if (!location.isEmpty() && !location.equals(country)) {
                        locations.add(location);
                    }
                }
            }

            String[] ret = locations.toArray(new String[0]);
            // MainFragment is notified only when at least one code is known, but the list is saved
            // even when empty.
            if (ret.length > 0) {
                MainFragment.notifyOnGeoLocations(ret);
            }
            Utils.saveToInternalStorage(context, "geo_locations", TextUtils.join(",", locations));
        }
    }

    /**
     * Reads the same history key that the retrieval thread writes and drops empty entries; returns
     * an empty array when nothing is saved.
     */
    public static String[] getSavedGeoLocations(Context context) {
        ArrayList<String> locations = new ArrayList<>();
        String savedLocations = Utils.loadFromInternalStorage(context, "geo_locations");
        if(savedLocations != null) {
            String[] locationNames = TextUtils.split(savedLocations, ",");
            for (String loc : locationNames) {
                if(!loc.isEmpty()) {
                    locations.add(loc);
                }
            }
        }
        return locations.toArray(new String[0]);
    }

    /**
     * Reads "country", not the "countryCode" used for the saved list. Like the getters below, it
     * returns "" before a reply is stored or when the key is absent.
     */
    public static String getCountry() {
        String country = "";
        if(sGeoLocationInfo != null){
            try {
                country = sGeoLocationInfo.getString("country");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return country;
    }

    public static String getCity() {
        String city = "";
        if(sGeoLocationInfo != null){
            try {
                city = sGeoLocationInfo.getString("city");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return city;
    }

    public static String getRegionName() {
        String regionName = "";
        if(sGeoLocationInfo != null){
            try {
                regionName = sGeoLocationInfo.getString("regionName");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return regionName;
    }

    public static String getISP() {
        String isp = "";
        if(sGeoLocationInfo != null){
            try {
                isp = sGeoLocationInfo.getString("isp");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return isp;
    }

    public static String getIP() {
        String ip = "";
        if(sGeoLocationInfo != null){
            try {
                // The IP is taken from the reply's "query" field.
                ip = sGeoLocationInfo.getString("query");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return ip;
    }
}
