package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.url.SepehrStreamingUrlManager;
import com.aldeto.androidtv.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/**
 * The expiry check behind the data update and the stream URL cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {
    private static final long HOUR_MS = 60 * 60 * 1000L;

    /**
     * update_interval is in hours; data never stamped is due at once, and a download's stamp
     * makes it fresh.
     */
    @Test
    public void dataUpdateIsDueOnceItsIntervalHasPassedOrWhenNeverStamped() {
        long now = System.currentTimeMillis();
        assertTrue(localData("").shouldCheckForUpdate());
        assertTrue(localData(Utils.dateTimeToString(new Date(now - 26 * HOUR_MS))).shouldCheckForUpdate());
        assertFalse(localData(Utils.dateTimeToString(new Date(now - 22 * HOUR_MS))).shouldCheckForUpdate());

        LocalData downloaded = localData("");
        downloaded.setLastUpdate();
        assertFalse(downloaded.shouldCheckForUpdate());
    }

    /**
     * A cached URL is given out until its channel's streaming_url_expire_time (minutes) has passed
     * since it was stamped; one never stamped counts as expired, and a channel without an expire
     * time keeps its URL.
     */
    @Test
    public void cachedStreamUrlIsDroppedOnceExpiredOrNeverStamped() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        LocalData data = RemoteManager.getInstance(app).getLocalData();
        data.setUserRecordingsTv(Arrays.asList(tv(9001, "30"), tv(9002, "0"), tv(9003, "30"), tv(9004, null)));
        data.clearTvCache();
        SepehrStreamingUrlManager cache = SepehrStreamingUrlManager.getObject();
        for (String key : new String[]{"9001", "9002", "9003", "9004"}) {
            cache.setStreamingUrl(key, "http://stream.test/" + key);
        }
        cache.setStreamingUrlLastUpdate("9001");
        cache.setStreamingUrlLastUpdate("9002");

        assertEquals("http://stream.test/9001", cache.getStreamingUrl("9001", false));
        assertEquals("", cache.getStreamingUrl("9002", false));
        assertEquals("", cache.getStreamingUrl("9003", false));
        assertEquals("http://stream.test/9004", cache.getStreamingUrl("9004", false));
    }

    private static LocalData localData(String lastUpdate) {
        return new Gson().fromJson("{\"metadata\": [{\"title\": \"last_update\", \"description\": \"" + lastUpdate + "\"},"
                + " {\"title\": \"update_interval\", \"description\": \"24\"}]}", LocalData.class);
    }

    private static Tv tv(int id, String expireMinutes) {
        String expire = expireMinutes != null ? ", \"streaming_url_expire_time\": \"" + expireMinutes + "\"" : "";
        return new Gson().fromJson("{\"id\": " + id + ", \"title\": \"Channel " + id + "\", \"url\": \"http://page.test/" + id + "\"" + expire + "}", Tv.class);
    }
}
