/*
 * Base cache of streaming URLs per channel key, with parallel maps for referer, origin, request
 * headers and last-update time. The constructor reloads each persisted map under the storage name
 * that a subclass returns from the get...KeyName hooks. Each setter writes the whole map back
 * through Utils.asyncSaveMapToInternalStorage. asyncRetrieveStreamingUrls looks each channel up in
 * RemoteManager's local data on a background thread and hands it to retrieveStreamingUrl, which
 * subclasses override to fetch and store the URL. isStreamingUrlExpired compares the stored
 * timestamp with the channel's own expiry setting.
 */
package com.aldeto.androidtv.url;

import android.content.Context;
import android.os.Process;

import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.network.Requests;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Date;
import java.util.Map;

public class UrlManager {
    // Caching the streaming urls for the whole app.

    protected ConcurrentHashMap<String, String> mStreamingUrlMap;
    protected ConcurrentHashMap<String, String> mStreamingUrlRefererMap;
    protected ConcurrentHashMap<String, String> mStreamingUrlOriginMap;
    protected ConcurrentHashMap<String, Map<String, String>> mStreamingUrlHeadersMap;
    protected ConcurrentHashMap<String, String> mStreamingUrlLastUpdateMap;

    /**
     * Runs the subclass's key-name hooks, because this constructor is invoked through super(). Any
     * map with no saved copy starts empty, and the headers map always starts empty because it is
     * not loaded here.
     */
    public UrlManager() {
        // Loading the url map from internal storage for later use.
        ConcurrentHashMap<String, String> saved_map = Utils.loadMapFromInternalStorage(getUrlMapKeyName());
        ConcurrentHashMap<String, String> saved_referer_map = Utils.loadMapFromInternalStorage(getUrlRefererMapKeyName());
        ConcurrentHashMap<String, String> saved_origin_map = Utils.loadMapFromInternalStorage(getUrlOriginMapKeyName());
        ConcurrentHashMap<String, String> saved_last_update_map = Utils.loadMapFromInternalStorage(getUrlLastUpdateMapKeyName());
        if (saved_map != null) {
            mStreamingUrlMap = saved_map;
        } else {
            mStreamingUrlMap = new ConcurrentHashMap<>();
        }
        if (saved_referer_map != null) {
            mStreamingUrlRefererMap = saved_referer_map;
        } else {
            mStreamingUrlRefererMap = new ConcurrentHashMap<>();
        }
        if (saved_origin_map != null) {
            mStreamingUrlOriginMap = saved_origin_map;
        } else {
            mStreamingUrlOriginMap = new ConcurrentHashMap<>();
        }
        if (saved_last_update_map != null) {
            mStreamingUrlLastUpdateMap = saved_last_update_map;
        } else {
            mStreamingUrlLastUpdateMap = new ConcurrentHashMap<>();
        }
        mStreamingUrlHeadersMap = new ConcurrentHashMap<>();
    }

    /**
     * Subclasses override these hooks to give each persisted map its own storage name.
     */
    protected String getUrlMapKeyName() {
        return "invalid_key";
    }

    protected String getUrlRefererMapKeyName() {
        return "invalid_key";
    }

    protected String getUrlOriginMapKeyName() {
        return "invalid_key";
    }

    protected String getUrlLastUpdateMapKeyName() {
        return "invalid_key";
    }

    /**
     * Every change saves the whole URL map again in the background. Clearing leaves the referer,
     * origin and timestamp maps untouched.
     */
    public void clearAllUrls() {
        mStreamingUrlMap.clear();
        Utils.asyncSaveMapToInternalStorage(getUrlMapKeyName(), mStreamingUrlMap);
    }

    public void clearUrl(String key) {
        mStreamingUrlMap.remove(key);
        Utils.asyncSaveMapToInternalStorage(getUrlMapKeyName(), mStreamingUrlMap);
    }

    public void setStreamingUrl(String key, String streaming_url) {
        mStreamingUrlMap.put(key, streaming_url);
        Utils.asyncSaveMapToInternalStorage(getUrlMapKeyName(), mStreamingUrlMap);
    }

    public String getStreamingUrlReferer(String key) {
        return mStreamingUrlRefererMap.get(key);
    }

    /**
     * A null value removes the entry instead, since ConcurrentHashMap rejects null values.
     */
    public void setStreamingUrlReferer(String key, String referer) {
        if (referer != null) {
            mStreamingUrlRefererMap.put(key, referer);
        } else {
            mStreamingUrlRefererMap.remove(key);
        }
        Utils.asyncSaveMapToInternalStorage(getUrlRefererMapKeyName(), mStreamingUrlRefererMap);
    }

    public String getStreamingUrlOrigin(String key) {
        return mStreamingUrlOriginMap.get(key);
    }

    public void setStreamingUrlOrigin(String key, String origin) {
        if (origin != null) {
            mStreamingUrlOriginMap.put(key, origin);
        } else {
            mStreamingUrlOriginMap.remove(key);
        }
        Utils.asyncSaveMapToInternalStorage(getUrlOriginMapKeyName(), mStreamingUrlOriginMap);
    }

    /**
     * The time is stored as the string from Utils.dateTimeToString and parsed back with
     * Utils.dateTimeFromString in getStreamingUrlLastUpdateMap.
     */
    public void setStreamingUrlLastUpdate(String key) {
        String now_dt = Utils.dateTimeToString(new Date());
        mStreamingUrlLastUpdateMap.put(key, now_dt);
        Utils.asyncSaveMapToInternalStorage(getUrlLastUpdateMapKeyName(), mStreamingUrlLastUpdateMap);
    }

    /**
     * Returns null when the key was never stamped or its stored string is empty.
     */
    public Date getStreamingUrlLastUpdateMap(String key) {
        String last_update_string = mStreamingUrlLastUpdateMap.get(key);
        Date last_update = null;
        if (last_update_string != null && !last_update_string.isEmpty()) {
            last_update = Utils.dateTimeFromString(last_update_string);
        }
        return last_update;
    }

    /**
     * Only a channel found in local data with a numeric expiry setting can expire. With no
     * context, no channel, no setting or a non-numeric one, the URL counts as fresh. The last
     * update, which may be null, goes to Utils.isDateTimeExpired with the expiry value and a zero
     * offset.
     */
    protected boolean isStreamingUrlExpired(String key) {
        Date last_update = getStreamingUrlLastUpdateMap(key);
        Context context = Utils.getMainContext();
        if (context != null) {
            Tv tv = RemoteManager.getInstance(context).getLocalData().getTv(key);
            if (tv != null) {
                String url_expire_time_string = tv.getStreamingUrlExpireTime();
                if (url_expire_time_string != null) {
                    try {
                        long url_expire_time = Long.parseLong(url_expire_time_string);
                        return Utils.isDateTimeExpired(last_update, url_expire_time, (long) 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Treats a non-empty response body as proof that the URL still answers.
     */
    protected boolean isStreamingUrlValid(String url) {
        Requests requests = new Requests();
        String response = requests.getHttpResponse(
                url, null, null, null, null);
        return !response.isEmpty();
    }

    /**
     * The thread is started before it is returned, so callers can join or interrupt it. Without a
     * main context nothing is fetched, and channel ids missing from local data are skipped.
     */
    public Thread asyncRetrieveStreamingUrls(final String[] channels_id) {
        final Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = Utils.getMainContext();
                if (context == null) {
                    return;
                }
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                for (String channel_id : channels_id) {
                    Tv tv = RemoteManager.getInstance(context).getLocalData().getTv(channel_id);
                    if (tv != null) {
                        retrieveStreamingUrl(channel_id, tv);
                    }
                }
            }
        }, "streaming-url-retrieval-thread");
        thr.start();
        return thr;
    }

    /**
     * Does nothing here; subclasses fetch and store the URL.
     */
    protected void retrieveStreamingUrl(String key, Tv tv) {}
}
