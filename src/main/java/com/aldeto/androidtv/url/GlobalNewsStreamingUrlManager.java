/*
 * Keeps one process-wide map from event id to a stream manifest URL, filled on demand by a
 * synchronous HTTP call to a remote streams endpoint. The map is created in the private
 * constructor, so callers must reach it through getObject before using any other method.
 * getStreamingUrl checks a cached entry with a request of its own and refetches through
 * retrieveStreamingUrl when the entry is missing, empty or answers with an empty body. All network
 * work runs on the calling thread.
 */
package com.aldeto.androidtv.url;

import com.aldeto.androidtv.network.Requests;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import org.json.JSONObject;

public class GlobalNewsStreamingUrlManager {
    /*
    Caching the global news streaming url for the whole app, keyed by event id.
     */
    private static GlobalNewsStreamingUrlManager sGlobalNewsStreamingUrlManager;
    private static Map<String, String> sUrlMap;

    private GlobalNewsStreamingUrlManager() {
        sUrlMap = new ConcurrentHashMap<>();
    }

    public static GlobalNewsStreamingUrlManager getObject() {
        if (sGlobalNewsStreamingUrlManager == null) {
            sGlobalNewsStreamingUrlManager = new GlobalNewsStreamingUrlManager();
        }
        return sGlobalNewsStreamingUrlManager;
    }

    public void clearAll() {
        sUrlMap.clear();
    }

    /**
     * Each call that finds a cached URL makes one HTTP request to check it. A miss, an empty
     * string or an empty check response triggers a fresh retrieval. The result is never null: it
     * falls back to an empty string when nothing could be retrieved.
     */
    public String getStreamingUrl(String event_id) {
        if (!sUrlMap.containsKey(event_id) || sUrlMap.get(event_id) == "" ||
                !isStreamingUrlValid(sUrlMap.get(event_id))) {
            retrieveStreamingUrl(event_id);
        }
        String streamingUrl = sUrlMap.get(event_id);
        if (streamingUrl == null) {
            streamingUrl = "";
        }
        return streamingUrl;
    }

    public void setStreamingUrl(String event_id, String streaming_url) {
        sUrlMap.put(event_id, streaming_url);
    }

    /**
     * A URL counts as valid only when fetching it returns a non-empty body.
     */
    private boolean isStreamingUrlValid(String url) {
        Requests requests = new Requests();
        String response = requests.getHttpResponse(
                url, null, null, null, null);
        return !response.isEmpty();
    }

    /**
     * Builds the streams URL from the event id, reads the stream_manifest field from the JSON
     * reply and stores it. An empty reply or a parse failure stores an empty string, so the next
     * getStreamingUrl call retries.
     */
    private void retrieveStreamingUrl(String event_id) {
        final String api = "https://pubads.g.doubleclick.net/ssai/event/";
        String url = api + event_id + "/streams";

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("Accept", "*");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String streaming_url = "";

        Requests requests = new Requests();
        String json = requests.getHttpResponse(url, requestBody, null, null, null);
        if (!json.isEmpty()) {
            try {
                JSONObject info = new JSONObject(json);
                streaming_url = info.getString("stream_manifest");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setStreamingUrl(event_id, streaming_url);
    }
}
