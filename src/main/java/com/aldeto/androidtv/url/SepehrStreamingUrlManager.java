/*
 * Resolves a channel's live stream URL from a channel API that needs a consumer key, and caches
 * the result on top of the persisted maps in UrlManager. The key is found in two scraping steps:
 * retrieveAuthPageUrl finds a script path in a live page, and retrieveConsumerKey pulls the key
 * out of that script. getAuthPageUrl and getConsumerKey run these lazily whenever their cached
 * value is empty. retrieveStreamingUrl runs on UrlManager's retrieval thread, sends the key in an
 * Authorization header and stores the first stream source it gets back. A failed step clears its
 * cached value so that the next attempt rebuilds the chain.
 */
package com.aldeto.androidtv.url;

import android.os.Bundle;

import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.network.Requests;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
Caching the sepehr streaming url for the whole app.
 */
public class SepehrStreamingUrlManager extends UrlManager {
    /**
     * Storage names passed to UrlManager for the URL map and its timestamps; the referer and
     * origin maps keep the base class defaults.
     */
    public static String SEPEHR_URL_MAP_KEY_NAME = "sepehr-url-map";  // To store data on disk for later usages
    public static String SEPEHR_URL_LAST_UPDATE_MAP_KEY_NAME = "sepehr-url-last-update-map";  // To store data on disk for later usages

    /**
     * Both scraped values are static and shared by the singleton, and they survive clearAllUrls.
     * An empty string means not yet retrieved.
     */
    private static String sAuthPageUrl = "";
    private static String sConsumerKey = "";

    private static SepehrStreamingUrlManager sSepehrStreamingUrlManager;
    /**
     * Milliseconds the blocking getStreamingUrl joins the retrieval thread, after a first wait of
     * up to 1 s, before it interrupts the thread.
     */
    private static int retrieve_url_time_out = 10000;

    private SepehrStreamingUrlManager() {
        super();
    }

    public static SepehrStreamingUrlManager getObject() {
        if (sSepehrStreamingUrlManager == null) {
            sSepehrStreamingUrlManager = new SepehrStreamingUrlManager();
        }
        return sSepehrStreamingUrlManager;
    }

    @Override
    protected String getUrlMapKeyName() {
        return SEPEHR_URL_MAP_KEY_NAME;
    }

    @Override
    protected String getUrlLastUpdateMapKeyName() {
        return SEPEHR_URL_LAST_UPDATE_MAP_KEY_NAME;
    }

    public void clearAuthPageUrl() {
        sAuthPageUrl = "";
        // The consumer key is kept.
    }

    public void clearConsumerKey() {
        sConsumerKey = "";
    }

    /**
     * Resets the persisted URL map and both scraped values, so the next lookup starts again from
     * the live page.
     */
    public void clearAll() {
        clearAllUrls();
        clearConsumerKey();
        clearAuthPageUrl();
    }

    /**
     * With blocking set, a missing, empty or expired entry starts the retrieval thread for this
     * one key. The call then waits up to about 11 s in total before interrupting the thread.
     * Without blocking it only reads the cache.
     */
    public String getStreamingUrl(String key, boolean blocking) {
        if (blocking) {
            if (!mStreamingUrlMap.containsKey(key) || mStreamingUrlMap.get(key) == "" ||
                    isStreamingUrlExpired(key)) {
                try {
                    // Retrieving the url synchronously
                    Thread thr = asyncRetrieveStreamingUrls(new String[]{key});
                    synchronized (thr) {
                        thr.wait(1000);
                        thr.join(retrieve_url_time_out);
                        if (thr.isAlive()) {
                            thr.interrupt();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The expiry check is repeated here because a non-blocking call, or a retrieval that
        // stored nothing, can leave a stale entry in the map; such an entry comes back as an empty
        // string.
        String streamingUrl = mStreamingUrlMap.get(key);
        if (streamingUrl == null || isStreamingUrlExpired(key)) {
            streamingUrl = "";
        }
        return streamingUrl;
    }

    /**
     * Each call made while the cache is empty fetches the live page again.
     */
    public String getAuthPageUrl() {
        if (sAuthPageUrl.isEmpty()) {
            retrieveAuthPageUrl();
        }
        return sAuthPageUrl;
    }

    public void setAuthPageUrl(String url) {
        sAuthPageUrl = url;
    }

    /**
     * Can trigger up to two page fetches: the live page first when no script URL is cached, then
     * the script itself.
     */
    public String getConsumerKey() {
        if (sConsumerKey.isEmpty()) {
            retrieveConsumerKey();
        }
        return sConsumerKey;
    }

    public void setConsumerKey(String cons_key) {
        sConsumerKey = cons_key;
    }

    @Override
    protected void retrieveStreamingUrl(String key, Tv tv) {
        String channel_name = tv.getChannelName();
        String url = "";
        // An empty key skips the API call and leaves url empty, so nothing is stored.
        String cons_key = getConsumerKey();
        if (!cons_key.isEmpty()) {
            Bundle header = getSepehrRequestHeaders(cons_key);
            final String api = "https://sepehrapi.irib.ir/v3/channels/?key=";
            url = api + channel_name + "&include_media_resources=true&include_details=true";
            Requests requests = new Requests();
            String json = requests.getHttpResponse(url, null, null, null, header);
            if (!json.isEmpty()) {
                try {
                    JSONObject info = new JSONObject(json);
                    // The URL is read from list[0].streams[0].src. If any level is missing the
                    // parse throws, and url becomes empty.
                    url = info.getJSONArray("list").getJSONObject(0)
                            .getJSONArray("streams").getJSONObject(0).getString("src");
                } catch (Exception e) {
                    e.printStackTrace();
                    url = "";
                }
            } else {
                url = "";
                clearConsumerKey();  // Forces a fresh consumer key on the next try.
            }
        }

        // Only URLs naming an HLS, DASH or MP4 file are cached and time-stamped. Anything else
        // keeps the previous entry and its timestamp.
        if (url != null && (url.contains(".m3u8") || url.contains(".mpd") || url.contains(".mp4"))) {
            setStreamingUrl(key, url);
            setStreamingUrlLastUpdate(key);
        }
    }

    /**
     * Builds the header set handed to Requests, carrying the consumer key in the Authorization
     * value along with fixed browser-style headers.
     */
    private Bundle getSepehrRequestHeaders(String consumer_key) {
        Bundle headers = new Bundle();
        headers.putString("Accept", "*/*");
        headers.putString("Accept-Encoding", "gzip, deflate, br");
        headers.putString("Accept-Language", "en-US,en;q=0.9");
        headers.putString("Authorization", "OAuth oauth_consumer_key=" + consumer_key);
        headers.putString("Connection", "keep-alive");
        headers.putString("Host", "sepehrapi.irib.ir");
        headers.putString("Origin", "https://sepehrtv.ir");
        headers.putString("Referer", "https://sepehrtv.ir/");
        headers.putString("sec-ch-ua", "Not A;Brand'v='99', 'Chromium';v='98', 'Google Chrome';v='98'");
        headers.putString("sec-ch-ua-mobile", "?0");
        headers.putString("sec-ch-ua-platform", "macOS");
        headers.putString("Sec-Fetch-Dest", "empty");
        headers.putString("Sec-Fetch-Mode", "cors");
        headers.putString("Sec-Fetch-Site", "same-site");
        headers.putString("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7)" +
                " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36");

        return headers;
    }

    /**
     * The greedy (.*) can run past the first .js on the same line, so the match is cut just after
     * its first .js. For example, /_next/static/chunks/pages/a.js x b.js becomes
     * /_next/static/chunks/pages/a.js, and the site root is then prefixed. An empty page or no
     * match stores an empty string.
     */
    private void retrieveAuthPageUrl() {
        String url = "https://sepehrtv.ir/live/tv1";
        String page_content = "";

        Requests requests = new Requests();
        String html = requests.getHttpResponse(url, null, null, null, null);
        if (!html.isEmpty()) {
            page_content = html;
        }
        String auth_page_url = "";
        if (!page_content.isEmpty()) {
            Pattern pattern = Pattern.compile("/_next/static/chunks/pages/(.*).js");
            Matcher matcher = pattern.matcher(page_content);
            if (matcher.find()) {
                auth_page_url = matcher.group(0);
                int pos = auth_page_url.indexOf(".js");
                auth_page_url = auth_page_url.substring(0, pos + 3);
                auth_page_url = "https://sepehrtv.ir" + auth_page_url;
            }
        }

        setAuthPageUrl(auth_page_url);
    }

    /**
     * An empty script body clears the cached script URL, so the next attempt rescans the live
     * page. From the match, pos + 15 skips consumer:{key:" (13 + 2 characters), and the text is
     * cut at the next ",secret. So consumer:{key:"abc",secret:"x" yields abc.
     */
    private void retrieveConsumerKey() {
        String auth_url = getAuthPageUrl();
        String page_content = "";
        String cons_key = "";
        if (!auth_url.isEmpty()) {
            Requests requests = new Requests();
            String html = requests.getHttpResponse(auth_url, null, null, null, null);
            if (!html.isEmpty()) {
                page_content = html;
            } else {
                clearAuthPageUrl();
            }
        }

        if (!page_content.isEmpty()) {
            Pattern pattern = Pattern.compile("consumer:\\{key:\"(.*)\"");
            Matcher matcher = pattern.matcher(page_content);
            if (matcher.find()) {
                String cons_key_string = matcher.group(0);
                int pos = cons_key_string.indexOf("consumer:{key");
                cons_key_string = cons_key_string.substring(pos + 15);
                pos = cons_key_string.indexOf("\",secret");
                cons_key = cons_key_string.substring(0, pos);
            }
        }

        setConsumerKey(cons_key);
    }
}
