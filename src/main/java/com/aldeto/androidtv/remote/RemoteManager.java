/*
 * Loads, caches and refreshes the channel data behind the main screen, and keeps per-user channel
 * edits, favorites and local recordings. fetchData picks the bundled JSON or a newer cached copy,
 * then merges user channels, recordings, an IP TV list and user M3U lists into one shared
 * LocalData. Refreshes run on background threads: they write JSON to internal storage, fill lists
 * on the shared LocalData, and post notifications to MainFragment on the UI thread. The static
 * helpers read the context of the singleton, so getInstance must have been called before any of
 * them.
 */
package com.aldeto.androidtv.remote;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.interfaces.IMainFragment;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.network.Requests;
import com.aldeto.androidtv.url.EmbeddedStreamingUrlManager;
import com.aldeto.androidtv.url.SepehrStreamingUrlManager;
import com.aldeto.androidtv.util.PermissionsManager;
import com.aldeto.androidtv.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Singleton whose LocalData is static and shared by the UI thread and the download threads started
 * below.
 */
public class RemoteManager {

    /**
     * Replaced on every getInstance call, so storage reads and writes use the context passed most
     * recently.
     */
    private Context mContext;
    private static RemoteManager sInstance;
    /**
     * Static apart from sInstance, so removeInstance does not drop it and a new instance returns
     * the same data without reloading.
     */
    private static LocalData sLocalData;
    /**
     * Set by subscribe and notified once at the end of fetchData; the async paths notify
     * MainFragment.getInstance() instead.
     */
    private IMainFragment mFragment;

    private RemoteManager(Context context) {
        mContext = context;
    }

    public static RemoteManager getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new RemoteManager(context);
        }

        else {
            // Reusing the instance keeps sLocalData and mFragment, and only the context moves to
            // the newer caller.
            sInstance.mContext = context;
        }

        return sInstance;
    }

    public static void removeInstance(){
        sInstance = null;
    }

    public void subscribe(IMainFragment fragment) {
        mFragment = fragment;
    }

    public LocalData getLocalData() {

        // Loads lazily on first access; later calls return the same object until fetchData runs
        // again.
        if (sLocalData == null) {
            fetchData();
        }

        return sLocalData;
    }

    public void fetchData() {

        // The bundled resource is always parsed, because its version is the baseline the cached
        // copy must match or exceed.
        LocalData localDataApp = getLocalDataApp();
        LocalData localDataCache = getLocalDataCache();

        //Use cached data if not older than the data inside the application and saved by the same app version
        if (localDataCache != null && localDataCache.getVersion() >= localDataApp.getVersion() && localDataCache.getAppVersionCode() == Utils.getAppVersionCode()) {
            // Example: cache version 12, bundled version 10, same app version code, so the cache
            // is used; a bundled version 13 or a cache saved by another app build falls back to
            // the bundled data.
            sLocalData = localDataCache;
        }

        else {
            sLocalData = localDataApp;
        }

        //Start async fetching of live data
        if (sLocalData.shouldCheckForUpdate()) {
            // The download only rewrites storage and may flag MainFragment; the LocalData chosen
            // above stays in use for this run.
            startAsyncDataDownload();
        }

        //Fetch Custom channel
        for (Tv tv : sLocalData.getUserDefinedTv()) {
            // Overwrites fields of each user-defined channel in place with the values saved by
            // setUserChannel.
            RemoteManager.loadUserChannel(tv);
        }

        //Fetch Recordings
        loadUserRecordingTv();

        //Fetch IP TV list
        LocalData ipLocalDataCache = getIpTvLocalData(false);

        //Use stored IP Tv data if not older than the current data and not empty
        if (ipLocalDataCache != null && ipLocalDataCache.getIpTvVersion() >= sLocalData.getIpTvVersion() && ipLocalDataCache.getIpTvTv().size() > 0) {
            // The stored IP TV copy wins only when its version is at least that of the current
            // data and its list is non-empty; otherwise a fresh download starts in the background.
            sLocalData.setIpTvTv(ipLocalDataCache.getIpTvTv());
        }

        else {
            startAsyncFetchIpTvData();
        }

        //Fetch M3u list
        loadM3uData();

        // The fragment is notified straight away with what is known now; the async IP TV and M3U
        // fetches notify again when they finish.
        if (mFragment != null) {
            mFragment.notifyOnLocalDataAvailable(sLocalData);
            mFragment.notifyOnIpTvLocalDataAvailable(sLocalData);
        }
    }

    private void loadM3uData() {
        //User defined M3U list
        List<String> m3u_row_descriptions_list = getM3uRowDescriptions();

        if (m3u_row_descriptions_list.size() > 0) {

            // The hash of the description list is compared with the saved one, so any added,
            // removed or edited row forces a refetch.
            final String m3u_row_descriptions_hash_str = String.valueOf(m3u_row_descriptions_list.hashCode());
            final String previous_m3u_row_descriptions_hash_str = Utils.loadFromInternalStorage(mContext, "m3u_row_descriptions_hash_str");
            final LocalData local_data_m3u = getLocalDataFromInternalStorage("m3u_data_json");
            final String last_update_str_m3u = Utils.loadFromInternalStorage(mContext, "m3u_data_last_update");

            // 1000 days stands in when no update time is stored, which forces a refresh for any
            // interval below that.
            long diff_m3u_update_days = 1000;
            if (last_update_str_m3u != null) {
                Date last_m3u_update_date = Utils.dateTimeFromString(last_update_str_m3u);
                Date current_date = new Date();
                long diff_m3u_ms = current_date.getTime() - last_m3u_update_date.getTime();
                // Whole days, truncated. Example: 3.5 days ago gives 302,400,000 ms / 86,400,000 =
                // 3.
                diff_m3u_update_days = diff_m3u_ms / (24 * 60 * 60 * 1000);
            }

            // sLocalData is already set by fetchData at this point, so getLocalData returns it
            // without re-entering fetchData.
            final int m3u_refresh_interval_days = getLocalData().getM3uRefreshIntervalDays();

            // A refetch happens when no hash is stored, the rows changed, no cached M3U data
            // exists, or the cache is older than the refresh interval.
            if (previous_m3u_row_descriptions_hash_str == null || !previous_m3u_row_descriptions_hash_str.equals(m3u_row_descriptions_hash_str) || local_data_m3u == null || diff_m3u_update_days > m3u_refresh_interval_days) {
                //Fetch M3U list
                startAsyncFetchUserM3uData(m3u_row_descriptions_list);
            }

            else {
                // The stored JSON holds a full LocalData, but only its user M3U list is copied
                // into the current data.
                sLocalData.setUserM3uTv(local_data_m3u.getUserM3uTv());
            }
        }
    }

    private LocalData getLocalDataApp() {
        // Parses the bundled data resource on every call, with no caching here.
        String json_local = Utils.inputStreamToString(mContext.getResources().openRawResource(R.raw.data));
        Gson gson = new Gson();
        return gson.fromJson(json_local, LocalData.class);
    }

    private LocalData getLocalDataCache() {
        // Returns null when nothing has been downloaded yet, which makes fetchData use the bundled
        // data.
        String json = Utils.loadFromInternalStorage(mContext, "data_json");
        if (json != null) {
            Gson gson = new Gson();
            return gson.fromJson(json, LocalData.class);
        }
        return null;
    }

    public void startAsyncDataDownload() {

        Thread downloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Background priority keeps the network work from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                dataDownload();
            }
        }, "data-download-thread");

        downloadThread.start();
    }

    public boolean dataDownload() {

        String dataDownload_url = "https://data.example/geoindex.json";
        String dataDownload_url_fallback = "https://data-backup.example/geoindex.json";

        // The built-in addresses are used only while no data is loaded or the loaded data gives
        // empty URLs.
        if (sLocalData != null && !sLocalData.getDownloadUrl().isEmpty()) {
            dataDownload_url = sLocalData.getDownloadUrl();
        }

        if (sLocalData != null && !sLocalData.getDownloadUrlBackup().isEmpty()) {
            dataDownload_url_fallback = sLocalData.getDownloadUrlBackup();
        }

        String dataDownloadStr = new Requests().getHttpResponse(dataDownload_url, null, null, null, null);

        // The backup address is tried only when the first request returns an empty string.
        if (dataDownloadStr.isEmpty()) {
            dataDownloadStr = new Requests().getHttpResponse(dataDownload_url_fallback, null, null, null, null);
        }

        if (!dataDownloadStr.isEmpty()) {

            try {
                Gson gson = new Gson();
                LocalData local_data = gson.fromJson(dataDownloadStr, LocalData.class);
                // Stamps the update time and the current app version code, which fetchData later
                // checks before trusting this cache.
                local_data.setLastUpdate();
                local_data.setAppVersionCode();
                String json = new Gson().toJson(local_data);
                // Saved under the same key that getLocalDataCache reads, so the next fetchData can
                // pick it up.
                Utils.saveToInternalStorage(mContext, "data_json", json);

                logDataDownload(local_data);

                // A newer version does not replace sLocalData here; it only flags MainFragment so
                // a later fetch can load it.
                if (local_data.getVersion() > sLocalData.getVersion()) {
                    MainFragment.setDataFetchRequested(true);
                }

                return true;

            } catch (Exception exception) {
                // Parse or storage errors are logged as a failed download and reported as false.
                exception.printStackTrace();
                logDataDownload(null);
                return false;
            }
        }

        // Reached when both addresses return empty strings; no analytics event is logged on this
        // path.
        return false;
    }

    public LocalData getLocalDataFromInternalStorage(String filename) {

        // Null for a missing entry, an empty string, or JSON that fails to parse.
        String localDataStr = Utils.loadFromInternalStorage(mContext, filename);

        if (localDataStr != null) {
            try {
                if (!localDataStr.isEmpty()) {
                    Gson gson = new Gson();
                    return gson.fromJson(localDataStr, LocalData.class);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return null;
    }

    public LocalData getIpTvLocalData(boolean download){

        if(download){
            // When download is true, the network request and storage write happen first on the
            // calling thread, so call it off the UI thread.
            ipTvDataDownload();
        }

        // Reads back what ipTvDataDownload saved; this may be an earlier copy if the download
        // failed.
        return getLocalDataFromInternalStorage("iptv_data_json");
    }

    private void loadUserRecordingTv() {

        List<Tv> user_recordings_tv_list = RemoteManager.getUserRecordingTvList();

        // An empty query result leaves any recordings list already on sLocalData in place.
        if (user_recordings_tv_list != null && user_recordings_tv_list.size() > 0) {
            sLocalData.setUserRecordingsTv(user_recordings_tv_list);
        }
    }

    public void fetchUserRecordingTv() {

        loadUserRecordingTv();
        // Clears the TV cache after the recordings list is replaced and before the fragment is
        // notified.
        sLocalData.clearTvCache();

        Activity activity = Utils.getMainActivity();
        if (activity != null) {
            // Posted to the UI thread, so this can be called from any thread; nothing is posted
            // without a main activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainFragment fragment = MainFragment.getInstance();
                    if (fragment != null) {
                        fragment.notifyOnUserRecordingsUpdate(sLocalData);
                    }
                }
            });
        }

    }

    public static List<Tv> getUserRecordingTvList() {

        final List<Tv> user_recordings_tv_list = new ArrayList<>();
        final List<String> user_recordings_date_added_list = new ArrayList<>();

        // Without the storage permission no query runs and an empty list is returned.
        if(PermissionsManager.hasPermissionForWriteStorage()) {
            String[] projection = {MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA};
            // Matches every audio or video MIME type or any path with the folder segment;
            // addUserRecordingsToList then keeps only paths containing that segment.
            String where = MediaStore.Video.Media.MIME_TYPE + " LIKE 'video/%' OR " + MediaStore.Video.Media.MIME_TYPE + " LIKE 'audio/%'" + " OR " + MediaStore.Video.Media.DATA + " LIKE '%/OneTV/%'";
            String sort_order = MediaStore.Video.Media.DATE_ADDED + " DESC";

            Cursor cursor_video = Utils.getMainActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, null, sort_order);
            // Both queries use the video column names; both tables provide the date-added, ID,
            // MIME type and data columns.
            Cursor cursor_audio = Utils.getMainActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null, sort_order);

            addUserRecordingsToList(cursor_video, user_recordings_tv_list, user_recordings_date_added_list);
            addUserRecordingsToList(cursor_audio, user_recordings_tv_list, user_recordings_date_added_list);
        }

        // The comparator looks up each Tv's index in this unsorted copy, because the date list is
        // parallel to the order before sorting and the in-place sort moves items in the original
        // list.
        final List<Tv> user_recordings_tv_list_copy = new ArrayList<>(); //List copy
        user_recordings_tv_list_copy.addAll(user_recordings_tv_list);

        Collections.sort(user_recordings_tv_list, new Comparator<Tv>() {
            @Override
            public int compare(Tv tv1, Tv tv2) {

                int first_rec_index = user_recordings_tv_list_copy.indexOf(tv1);
                int second_rec_index = user_recordings_tv_list_copy.indexOf(tv2);

                if (user_recordings_date_added_list.get(first_rec_index) != null && user_recordings_date_added_list.get(second_rec_index) != null) {
                    Long first_rec_date_added = Long.parseLong(user_recordings_date_added_list.get(first_rec_index));
                    Long second_rec_date_added = Long.parseLong(user_recordings_date_added_list.get(second_rec_index));
                    // Larger date-added values come first, so the newest recording heads the list.
                    return (int) (second_rec_date_added - first_rec_date_added);
                }
                // Applies when either date is null.
                return -1;
            }
        });

        return user_recordings_tv_list;
    }

    private static void addUserRecordingsToList(Cursor cursor, List<Tv> user_recordings_tv_list, List<String> user_recordings_date_added_list) {

        // Each kept row appends one Tv and one date, so index i in both lists refers to the same
        // recording.
        if (cursor.moveToFirst()) {
            do {
                int data_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int date_added_index = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                final String filePath = cursor.getString(data_index);
                final String date_added = cursor.getString(date_added_index);

                if (filePath.contains("/OneTV/")) {
                    Tv tv = new Tv();

                    tv.setUrl(filePath);
                    // The ID is the hash of the path, so the same file gets the same ID across
                    // queries.
                    tv.setId(filePath.hashCode());
                    String[] parts = filePath.split("/");
                    String filename = parts[parts.length - 1];
                    // The title runs up to the first dot. Example: "match.final.mp4" gives
                    // "match".
                    tv.setTitle(filename.substring(0, filename.indexOf(".")));
                    tv.setDescription("Recording");
                    // The file path doubles as the thumbnail source, and placeholders are given
                    // for day and night mode.
                    tv.setThumbnail(filePath);
                    tv.setThumbnailPlaceHolder("recording");
                    tv.setThumbnailPlaceHolderNightMode("recording_night_mode");
                    tv.setType("recording");

                    user_recordings_tv_list.add(tv);
                    user_recordings_date_added_list.add(date_added);
                }
            } while (cursor.moveToNext());
        }

        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
    }

    private List<String> getM3uRowDescriptions(){

        List<String> m3u_row_descriptions_list = new ArrayList<>();

        // Stored as one description per line, each as "name,url".
        String additional_rows_description_str = Utils.loadFromInternalStorage(mContext, "additional_rows_description");

        if (additional_rows_description_str != null && !additional_rows_description_str.isEmpty()) {
            List<String> rowDescriptions = Arrays.asList(additional_rows_description_str.split("\n"));

            //Only allow proper m3u list
            for (String row_description : rowDescriptions) {
                String[] parameters = row_description.split(",");
                // Kept only with exactly two comma fields where the second starts with "http" and
                // contains ".m3u"; a line with three fields or no URL is dropped.
                if (parameters.length == 2 && parameters[1].toLowerCase().startsWith("http") && parameters[1].toLowerCase().toLowerCase().contains(".m3u")) {
                    m3u_row_descriptions_list.add(row_description);
                }
            }
        }

        // Dynamic rows are added without the format check above, and their description is expected
        // to hold the same "name,url" form.
        List<Tv> rowTvDynamic = RemoteManager.getInstance(mContext).getLocalData().getDynamicTvRows();
        if (!rowTvDynamic.isEmpty()) {
            for (Tv tv : rowTvDynamic) {
                // Only dynamic rows available for the current geo locations or unlock state are
                // included.
                if (tv.isAvailableInCurrentGeo(MainFragment.getGeoLocations(), MainFragment.getGeoUnlocked())) {
                    m3u_row_descriptions_list.add(tv.getDescription());
                }
            }
        }

        return m3u_row_descriptions_list;
    }

    public List<Tv> getM3UTvList(String m3u_url, String category) {

        List<Tv> m3u_tv_list;

        Requests requests = new Requests();
        // This is a synchronous network request, so callers run it on a background thread.
        String m3u_str = requests.getHttpResponse(m3u_url, null, null, null, null);

        if (!m3u_str.isEmpty()) {
            // The whole row description is passed as the category for the parsed channels.
            m3u_tv_list = Utils.parseM3UtoTv(m3u_str, 20000, null, null, "General", category);
            if (m3u_tv_list.size() > 0) {
                return m3u_tv_list;
            }
        }

        // An empty response and a playlist with no entries both give an empty list.
        return new ArrayList<>();
    }

    public boolean ipTvDataDownload() {

        String dataDownload_url = "https://iptv-org.github.io/iptv/index.m3u";

        // The list address in the loaded data overrides the built-in playlist address when
        // non-empty.
        if (sLocalData != null && !sLocalData.getIpTvDownloadUrl().isEmpty())
            dataDownload_url = sLocalData.getIpTvDownloadUrl();

        Requests requests = new Requests();
        String dataDownloadStr = requests.getHttpResponse(dataDownload_url, null, null, null, null);

        if (!dataDownloadStr.isEmpty()) {
            List<Tv> tvList = Utils.parseM3UtoTv(dataDownloadStr, 20000, null, null, "General", null);

            if (tvList.size() > 0 && sLocalData != null) {
                // Updates the shared LocalData directly from the calling thread before saving it.
                sLocalData.setIpTvTv(tvList);
                sLocalData.setIpTvLastUpdate();

                try {
                    String json = new Gson().toJson(sLocalData);
                    // The whole LocalData is saved as JSON under the IP TV key; readers take only
                    // its IP TV list.
                    Utils.saveToInternalStorage(mContext, "iptv_data_json", json);

                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Success is logged with the number of parsed channels.
                logIpTvDataDownload(sLocalData);
                return true;
            }
        }

        else {
            // The failure event is logged only for an empty response; an empty parse result
            // returns false without logging.
            logIpTvDataDownload(null);
        }

        return false;
    }

    public void startAsyncFetchIpTvData() {

        Thread fetchIpTvThread = new Thread(new Runnable() {

            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Downloads, then reads back from storage, so a failed download still yields the
                // last saved list.
                LocalData localData = getIpTvLocalData(true);

                if (localData != null && localData.getIpTvTv().size() > 0) {
                    // Copies the list into the shared LocalData on this background thread before
                    // the UI is told.
                    sLocalData.setIpTvTv(localData.getIpTvTv());
                }

                final MainFragment fragment = MainFragment.getInstance();

                if (fragment != null) {
                    Activity activity = fragment.getActivity();

                    if (activity != null) {
                        // The fragment callback must run on the UI thread, so it is posted through
                        // the activity; it is skipped when the fragment is detached.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.notifyOnIpTvLocalDataAvailable(sLocalData);
                            }
                        });
                    }
                }
            }
        }, "fetch-iptv-data-thread");

        fetchIpTvThread.start();
    }

    public void startAsyncFetchUserM3uData(final List<String> m3u_row_descriptions_list) {

        Thread fetchIpTvThread = new Thread(new Runnable() {

            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                List<Tv> user_m3u_tv_list = new ArrayList<>();

                for (String row_description : m3u_row_descriptions_list) {

                    // The second comma field is the playlist URL, guaranteed by the filter in
                    // getM3uRowDescriptions for user rows.
                    String m3u_url = row_description.split(",")[1];
                    List<Tv> m3u_tv_list = getM3UTvList(m3u_url, row_description);
                    // Lists from all rows are concatenated in row order; a failing row adds
                    // nothing.
                    user_m3u_tv_list.addAll(m3u_tv_list);
                }

                // When no row yields channels, nothing is stored, so the old hash or timestamp
                // stays and the next loadM3uData tries again.
                if (user_m3u_tv_list.size() > 0) {
                    sLocalData.setUserM3uTv(user_m3u_tv_list);

                    try {
                        String json = new Gson().toJson(sLocalData);
                        Utils.saveToInternalStorage(mContext, "m3u_data_json", json);
                        // Saves the hash and time that loadM3uData compares to decide whether this
                        // fetch can be skipped.
                        Utils.saveToInternalStorage(mContext, "m3u_row_descriptions_hash_str", String.valueOf(m3u_row_descriptions_list.hashCode()));
                        Utils.saveToInternalStorage(mContext, "m3u_data_last_update", Utils.dateTimeToString(new Date()));

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    final MainFragment fragment = MainFragment.getInstance();
                    if (fragment != null) {
                        Activity activity = fragment.getActivity();

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.notifyOnIpTvLocalDataAvailable(sLocalData);
                                }
                            });
                        }
                    }
                }
            }
        }, "fetch-iptv-data-thread");

        fetchIpTvThread.start();
    }

    public static List<Tv> getFavorites() {

        // Reads through sInstance, so getInstance must have run first.
        final String fav = Utils.loadFromInternalStorage(sInstance.mContext, "favorites");
        final List<Tv> allTvList = RemoteManager.getInstance(sInstance.mContext).getLocalData().getAllTv(true);
        final List<Tv> favTvList = new ArrayList<>();

        if (fav != null) {
            // The stored value is a comma-separated list of channel IDs in the user's chosen
            // order.
            String[] split_fav = TextUtils.split(fav, ",");
            ArrayList<String> favList = new ArrayList<>(Arrays.asList(split_fav));

            for (Tv tv : allTvList) {

                if (favList.contains(String.valueOf(tv.getId()))) {

                    // Flags each channel in place, so every Tv in the shared list leaves here
                    // marked "Yes" or "No".
                    tv.setFavorite("Yes");

                    favTvList.add(tv);
                }

                else {
                    tv.setFavorite("No");
                }
            }

            // Without this sort, favorites would follow channel order rather than the saved order.
            sortFavoritesTv(favTvList, favList);
        }

        //No stored favorites list: use the favorite flag of each channel
        else {
            // With no stored list, channels already flagged "Yes" in the data are the favorites,
            // and any other flag, including null, becomes "No".
            for (Tv tv : allTvList) {
                if (tv.getFavorite() != null && tv.getFavorite().equals("Yes")) {
                    favTvList.add(tv);
                }
                else {
                    tv.setFavorite("No");
                }
            }
        }

        return favTvList;
    }

    private static void sortFavoritesTv(List<Tv> favTvList, final ArrayList<String> favList) {

        Collections.sort(favTvList, new Comparator<Tv>() {
            @Override
            public int compare(Tv tv1, Tv tv2) {
                String tv1_id_str = String.valueOf(tv1.getId());
                String tv2_id_str = String.valueOf(tv2.getId());
                // Orders by position in the saved list. Example: saved "7,3" puts channel 7 before
                // channel 3.
                return favList.indexOf(tv1_id_str) - favList.indexOf(tv2_id_str);
            }
        });
    }

    public static void setFavorites(ArrayList<String> favorites) {

        // Stored in list order, which getFavorites later uses to sort.
        String favorites_str = TextUtils.join(",", favorites.toArray(new String[0]));
        Utils.saveToInternalStorage(sInstance.mContext, "favorites", favorites_str);
    }

    public static void setUserChannel(final Tv tv) {
        // Fields are positional, so loadUserChannel reads them back by index and none of them may
        // contain a comma.
        String user_channel_str = TextUtils.join(",", new String[]{tv.getTitle(), tv.getDescription(), tv.getChannelName(), tv.getServerName(), tv.getUrl(), tv.getRemoteThumbnail()});
        String user_channel_key = "user_channel_" + tv.getId();
        // Keyed by channel ID, so a later save for the same ID overwrites the earlier entry.
        Utils.saveToInternalStorage(sInstance.mContext, user_channel_key, user_channel_str);
    }

    public static void loadUserChannel(Tv tv) {

        String user_channel_key = "user_channel_" + tv.getId();

        String user_channel_str = Utils.loadFromInternalStorage(sInstance.mContext, user_channel_key);

        if (user_channel_str != null) {

            // TextUtils.split keeps trailing empty fields, so an empty thumbnail still yields six
            // parts.
            String[] split_user_channel = TextUtils.split(user_channel_str, ",");

            tv.setTitle(split_user_channel[0]);
            tv.setDescription(split_user_channel[1]);
            tv.setChannelName(split_user_channel[2]);
            tv.setServerName(split_user_channel[3]);

            String saved_url = split_user_channel[4];
            String current_url = tv.getUrl();

            // When both URLs contain "/premium", only that path segment is taken from the saved
            // URL. Example: saved "/live/premium12/a.m3u8" and current "/live/premium45/b.m3u8"
            // give "/live/premium12/b.m3u8".
            if(saved_url.contains("/premium") && current_url.contains("/premium")){
                String saved_token = saved_url.substring(saved_url.indexOf("/premium")+1).split("/")[0];
                String current_token = current_url.substring(current_url.indexOf("/premium")+1).split("/")[0];
                current_url = current_url.replace(current_token, saved_token);
                tv.setUrl(current_url);
            }
            else {
                tv.setUrl(saved_url);
            }
            //The remote thumbnail field is optional in the stored entry
            if (split_user_channel.length > 5) {
                String remote_thumbnail = split_user_channel[5];

                // An empty saved thumbnail clears both the remote thumbnail and the preferred
                // image source.
                if (!remote_thumbnail.isEmpty()) {
                    tv.setRemoteThumbnail(remote_thumbnail);
                    tv.setPreferredImageResource("remote");
                }

                else {
                    tv.setRemoteThumbnail(null);
                    tv.setPreferredImageResource(null);
                }
            }
        }
    }

    public void startAsyncStreamingUrlRetrieval() {

        // Each preload list starts its manager only when it has at least one entry.
        String[] sepehr_preload_channels = getLocalData().getSepehrPreloadChannels();
        if (sepehr_preload_channels.length > 0) {
            SepehrStreamingUrlManager.getObject().asyncRetrieveStreamingUrls(sepehr_preload_channels);
        }

        String[] embedded_preload_channels = getLocalData().getEmbeddedPreloadChannels();
        if (embedded_preload_channels.length > 0) {
            EmbeddedStreamingUrlManager.getObject().asyncRetrieveStreamingUrls(embedded_preload_channels);
        }
    }


    private void logDataDownload(LocalData local_data){

        // The main fragment's context is used here rather than mContext. Logging is skipped when
        // there is no main fragment or it has no context.
        Context context = MainFragment.getInstance() != null ? MainFragment.getInstance().getContext() : null;

        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("device_language", Utils.getPhoneLanguage());
            // Calls getInstance with the fragment's context, which also becomes mContext of the
            // singleton.
            final LocalData local_data_logging = RemoteManager.getInstance(context).getLocalData();
            bundle.putString("data_version", String.valueOf(local_data_logging.getVersion()));
            bundle.putString("iptv_data_version", String.valueOf(local_data_logging.getIpTvVersion()));

            if (local_data != null) {
                // The downloaded versions are logged beside the versions in use, which shows
                // whether the download is newer.
                bundle.putString("download_data_version", String.valueOf(local_data.getVersion()));
                bundle.putString("download_iptv_data_version", String.valueOf(local_data.getIpTvVersion()));
                FirebaseAnalytics.getInstance(context).logEvent("data_download", bundle);
            } else {
                FirebaseAnalytics.getInstance(context).logEvent("data_download_failed", bundle);
            }
        }
    }

    private void logIpTvDataDownload(LocalData local_data){

        // Same context rule as logDataDownload: no event is logged without an attached main
        // fragment.
        Context context = MainFragment.getInstance() != null ? MainFragment.getInstance().getContext() : null;

        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("device_language", Utils.getPhoneLanguage());
            final LocalData local_data_logging = RemoteManager.getInstance(context).getLocalData();
            bundle.putString("data_version", String.valueOf(local_data_logging.getVersion()));
            bundle.putString("iptv_data_version", String.valueOf(local_data_logging.getIpTvVersion()));
            if (local_data != null) {
                // The size logged is that of the IP TV list just set on the shared data.
                bundle.putString("download_iptv_data_size", String.valueOf(local_data.getIpTvTv().size()));
                FirebaseAnalytics.getInstance(context).logEvent("iptv_data_download", bundle);
            } else {
                FirebaseAnalytics.getInstance(context).logEvent("iptv_data_download_failed", bundle);
            }
        }
    }
}
