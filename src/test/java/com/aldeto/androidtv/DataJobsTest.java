package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.google.gson.Gson;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.url.EmbeddedStreamingUrlManager;
import com.aldeto.androidtv.url.SepehrStreamingUrlManager;
import com.aldeto.androidtv.util.GeoLocationManager;
import com.aldeto.androidtv.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The jobs that reach the outside servers, against the stand-in server: the data update, the IP TV
 * and M3U rows, the geo lookup, the stats report and the stream URL preload.
 */
public class DataJobsTest extends AppTestBase {

    @After
    public void tearDown() {
        sServer.setHostDown("tv.stub.test", false);
        MainFragment.removeInstance();
        MainFragment.setGeoUnlocked(false);
    }

    /**
     * A start with expired (never stamped) data downloads the newer data into the cache, from the backup URL when
     * the first fails; the next start shows it.
     */
    @Test
    public void newerDataComesFromTheBackupUrlAndTheNextStartShowsIt() throws Exception {
        int before = sServer.getRequests().size();
        sServer.setHostDown("tv.stub.test", true);
        ActivityController<App> controller = launch(true);
        joinThreads("data-download-thread");

        List<String> requests = requestsSince(before);
        assertTrue(requests.contains("GET https://tv.stub.test/data.json"));
        assertTrue(requests.contains("GET https://backup.stub.test/data.json"));
        assertEquals(2, RemoteManager.getInstance(controller.get()).getLocalDataFromInternalStorage("data_json").getVersion());

        controller.pause().stop().destroy();
        controller = launch(true);

        assertEquals(2, RemoteManager.getInstance(controller.get()).getLocalData().getVersion());
        assertTrue(shown(106));
    }

    /**
     * A data or IP TV download that ends while there is no main screen is still taken.
     */
    @Test
    public void downloadsEndingWithoutAMainScreenAreTaken() {
        RemoteManager remote = RemoteManager.getInstance(launch(true).get());
        MainFragment.removeInstance();
        assertTrue(remote.dataDownload());
        assertTrue(remote.ipTvDataDownload());
    }

    /**
     * The IP TV list and the dynamic M3U row are fetched into rows and stored; the next start
     * shows them from storage while their server is down.
     */
    @Test
    public void ipTvAndM3uRowsAreFetchedShownAndStored() {
        MainFragment.setGeoUnlocked(true);
        ActivityController<App> controller = launch(false);
        waitFor(() -> row("IP TV") != null && row("Stub Playlist") != null, 10000);
        assertEquals(Arrays.asList("Stub World News", "Stub Sport", "Stub Kids"), titles(row("IP TV")));
        assertEquals(Arrays.asList("Stub Headlines", "Stub Business"), titles(row("Stub Playlist")));

        controller.pause().stop().destroy();
        sServer.setHostDown("tv.stub.test", true);
        launch(false);

        assertEquals(Arrays.asList("Stub World News", "Stub Sport", "Stub Kids"), titles(row("IP TV")));
        assertEquals(Arrays.asList("Stub Headlines", "Stub Business"), titles(row("Stub Playlist")));
    }

    /**
     * The geo lookup puts the caller's country first; channels limited to other countries are
     * left out until the unlock code is typed in search.
     */
    @Test
    public void geoLookupHidesOtherCountriesUntilTheUnlockCode() throws Exception {
        ActivityController<App> controller = launch(true);
        waitFor(() -> row("IP TV") != null && MainFragment.getGeoLocations().length > 0, 10000);

        assertEquals("DE", MainFragment.getGeoLocations()[0]);
        assertEquals("Germany", GeoLocationManager.getCountry());
        assertEquals("DE", Utils.loadFromInternalStorage(controller.get(), "geo_locations"));
        assertEquals(Arrays.asList("Stub Sport"), titles(row("IP TV")));
        assertFalse(shown(703));

        MainFragment.getInstance().startSearchActivity("*1122");
        EditText editor = controller.get().findViewById(R.id.lb_search_text_editor);
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(MainFragment::getGeoUnlocked, 5000);

        assertTrue(shown(703));
        assertEquals(3, titles(row("IP TV")).size());
    }

    /**
     * While a channel plays, the stats report reaches the sink with the channel's fields and the
     * geo lookup's. The times come from the data's metadata: the cached data here asks for a
     * report every second after 0.3 s of watching (the bundled data waits a minute).
     */
    @Test
    public void statsReportOfThePlayingChannelReachesTheSink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocalData data = new Gson().fromJson(Utils.inputStreamToString(app.getResources().openRawResource(R.raw.data)), LocalData.class);
        data.setMetadata("stats_report_interval", "1000");
        data.setMetadata("stats_report_min_watch_time", "300");
        data.setLastUpdate();
        data.setAppVersionCode();
        Utils.saveToInternalStorage(app, "data_json", new Gson().toJson(data));
        int posts = sServer.getPosts("/stats").size();
        int requests = sServer.getRequests().size();
        ActivityController<App> controller = launch(true);
        waitFor(() -> MainFragment.getGeoLocations().length > 0, 10000);

        Tv tv = RemoteManager.getInstance(app).getLocalData().getTv("101");
        MainFragment.getInstance().handleItemClicked(tv, null, "1");
        waitFor(() -> sServer.getPosts("/stats").size() > posts
                && requestsSince(requests).contains("GET https://cdn.stub.test/hls/persian1/master.m3u8"), 20000);

        assertNotNull(PlayerFragment.getInstance());
        JSONObject report = new JSONObject(sServer.getPosts("/stats").get(posts));
        assertEquals("101", report.getString("channel_id"));
        assertEquals("Persian One", report.getString("channel_title"));
        assertEquals("fa", report.getString("channel_language"));
        assertEquals("DE", report.getString("country"));
        assertEquals("Germany", report.getString("country_name"));
        assertEquals("127.0.0.1", report.getString("ip"));
        // Stopping the screen ends the report thread.
        controller.pause().stop();
    }

    /**
     * The start preloads the stream URLs of the Sepehr and embedded channels that the metadata
     * lists.
     */
    @Test
    public void preloadResolvesTheListedSepehrAndEmbeddedChannels() {
        SepehrStreamingUrlManager sepehr = SepehrStreamingUrlManager.getObject();
        EmbeddedStreamingUrlManager embedded = EmbeddedStreamingUrlManager.getObject();
        sepehr.clearAll();
        embedded.clearAllUrls();
        launch(true);

        waitFor(() -> !sepehr.getStreamingUrl("201", false).isEmpty() && !embedded.getStreamingUrl("302", false).isEmpty(), 10000);

        assertEquals("https://cdn.stub.test/hls/sepehr/tv1/index.m3u8", sepehr.getStreamingUrl("201", false));
        assertEquals("https://cdn.stub.test/hls/kurdish-page/index.m3u8", embedded.getStreamingUrl("302", false));
        assertEquals("", sepehr.getStreamingUrl("202", false));
    }

    /**
     * The cache is taken only when it is as new as the bundled data and written by this app
     * version; a download of the same version refreshes the cache without reloading the data.
     */
    @Test
    public void cacheIsTakenOnlyWhenAsNewAndOfThisAppVersion() throws Exception {
        ActivityController<App> controller = launch(true);
        Context context = controller.get();
        RemoteManager remoteManager = RemoteManager.getInstance(context);
        joinThreads("data-download-thread");

        for (String[] setting : new String[][]{{"app_version_code", "346"}, {"version", "0"}}) {
            LocalData cache = remoteManager.getLocalDataFromInternalStorage("data_json");
            cache.setMetadata(setting[0], setting[1]);
            Utils.saveToInternalStorage(context, "data_json", new Gson().toJson(cache));
            remoteManager.fetchData();
            assertEquals(setting[0], 1, remoteManager.getLocalData().getVersion());
            joinThreads("data-download-thread");
        }

        controller.pause().resume();
        LocalData shown = remoteManager.getLocalData();
        assertEquals(2, shown.getVersion());

        assertTrue(remoteManager.dataDownload());
        controller.pause().resume();
        assertSame(shown, remoteManager.getLocalData());
    }

    /**
     * A stored list is fetched again when the data asks for a newer IP TV version than the stored
     * one, and when the M3U rows are older than m3u_refresh_interval_days; the new IP TV copy is
     * stored with the data's version.
     */
    @Test
    public void storedListsAreFetchedAgainWhenStale() throws Exception {
        ActivityController<App> controller = launch(true);
        Context context = controller.get();
        RemoteManager remoteManager = RemoteManager.getInstance(context);
        waitFor(() -> remoteManager.getLocalDataFromInternalStorage("iptv_data_json") != null
                && remoteManager.getLocalDataFromInternalStorage("m3u_data_json") != null, 10000);
        joinThreads("data-download-thread");
        joinThreads("fetch-iptv-data-thread");

        LocalData ipTv = remoteManager.getLocalDataFromInternalStorage("iptv_data_json");
        ipTv.setMetadata("iptv_version", "0");
        Utils.saveToInternalStorage(context, "iptv_data_json", new Gson().toJson(ipTv));
        Utils.saveToInternalStorage(context, "m3u_data_last_update", Utils.dateTimeToString(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)));
        int from = sServer.getRequests().size();
        remoteManager.fetchData();
        joinThreads("fetch-iptv-data-thread");

        assertTrue(requestsSince(from).contains("GET https://tv.stub.test/iptv.m3u"));
        assertTrue(requestsSince(from).contains("GET https://tv.stub.test/playlists/news.m3u"));
        assertEquals(1, remoteManager.getLocalDataFromInternalStorage("iptv_data_json").getIpTvVersion());
    }

    private static void joinThreads(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) thread.join(10000);
        }
    }

    private static List<String> requestsSince(int from) {
        List<String> requests = sServer.getRequests();
        return requests.subList(from, requests.size());
    }

    private static ListRow row(String title) {
        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (row.getHeaderItem().getName().equals(title)) return row;
        }
        return null;
    }

    private static List<String> titles(ListRow row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            if (row.getAdapter().get(i) instanceof Tv) titles.add(((Tv) row.getAdapter().get(i)).getTitle());
        }
        return titles;
    }

    private static boolean shown(int id) {
        ObjectAdapter rows = MainFragment.getInstance().getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ObjectAdapter items = ((ListRow) rows.get(i)).getAdapter();
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j) instanceof Tv && ((Tv) items.get(j)).getId() == id) return true;
            }
        }
        return false;
    }
}
