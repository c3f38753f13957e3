/*
 * Resolves a playable HLS or DASH address for a named channel and stores it, together with its
 * Referer, Origin and update time, in maps inherited from UrlManager under this class's own key
 * names. For ordinary channels the page is fetched over HTTP with browser-like headers and scanned
 * with a regex. For channels whose server name is EmbeddedWebView or EmbeddedWebViewProxy, the
 * page is loaded in the player's retrieval WebView and its outgoing requests are watched for .m3u8
 * or .mpd addresses. getStreamingUrl is the entry point: it blocks its caller while either path
 * runs, then answers from the map. The proxy variant routes the WebView's HTTP traffic through the
 * address held in LocalData.
 */
package com.aldeto.androidtv.url;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.io.ByteStreams;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.network.Requests;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.AdBlocker;
import com.aldeto.androidtv.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedStreamingUrlManager extends UrlManager {

    /**
     * Public, non-final names of the stored maps; the four overrides below hand them to the base
     * class.
     */
    static public String EMBEDDED_URL_MAP_KEY_NAME = "embedded-url-map";
    static public String EMBEDDED_URL_REFERER_MAP_KEY_NAME = "embedded-url-referer-map";
    static public String EMBEDDED_URL_ORIGIN_MAP_KEY_NAME = "embedded-url-origin-map";
    static public String EMBEDDED_URL_LAST_UPDATE_MAP_KEY_NAME = "embedded-url-last-update-map";

    /**
     * Milliseconds that getStreamingUrl waits for the background retrieval thread before
     * interrupting it.
     */
    private static int retrieve_url_time_out = 5000;
    static protected EmbeddedStreamingUrlManager sEmbeddedStreamingUrlManager = null;
    /**
     * Matches from "https:" lazily up to ".m3u8", then lazily up to the next single or double
     * quote; the dot before m3u8 is unescaped and matches any character. The closing quote is part
     * of the match and is cut off later.
     */
    private String mDefaultStreamingUrlPattern = "https:([^\"']*?).m3u8(.*?)[\"']";
    private WebView mWebView;

    private EmbeddedStreamingUrlManager () {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static EmbeddedStreamingUrlManager getObject() {
        if (sEmbeddedStreamingUrlManager == null) {
            sEmbeddedStreamingUrlManager = new EmbeddedStreamingUrlManager();
        }
        return sEmbeddedStreamingUrlManager;
    }

    @Override
    protected String getUrlMapKeyName() {
        return EMBEDDED_URL_MAP_KEY_NAME;
    }

    @Override
    protected String getUrlRefererMapKeyName() {
        return EMBEDDED_URL_REFERER_MAP_KEY_NAME;
    }

    @Override
    protected String getUrlOriginMapKeyName() {
        return EMBEDDED_URL_ORIGIN_MAP_KEY_NAME;
    }

    @Override
    protected String getUrlLastUpdateMapKeyName() {
        return EMBEDDED_URL_LAST_UPDATE_MAP_KEY_NAME;
    }

    /**
     * Returns the stored URL, or an empty string when no main context exists or the entry is
     * missing or expired. Retrieval runs only when shouldRetrieve is set and the stored value is
     * missing, empty or expired; otherwise the cached value is returned with no network work.
     */
    public String getStreamingUrl(String channel_name, boolean shouldRetrieve) {
        Context context = Utils.getMainContext();
        if (context == null) return "";
        Tv tv = RemoteManager.getInstance(context).getLocalData().getTv(channel_name);
        if (shouldRetrieve && (!mStreamingUrlMap.containsKey(channel_name) || "".equals(mStreamingUrlMap.get(channel_name)) || isStreamingUrlExpired(channel_name))) {
            try {
                // WebView channels block inside retrieveStreamingUrlWebView for up to 20 seconds;
                // other channels get a background thread that is joined for at most
                // retrieve_url_time_out (5000 ms) and interrupted if it is still alive.
                if (tv.getServerName().equals("EmbeddedWebView")
                        || tv.getServerName().equals("EmbeddedWebViewProxy")) {
                    retrieveStreamingUrlWebView(channel_name, tv);
                } else {
                    Thread thread = asyncRetrieveStreamingUrls(new String[]{channel_name});
                    synchronized (thread) {
                        thread.join(retrieve_url_time_out);
                        if (thread.isAlive()) {
                            thread.interrupt();
                        }
                    }
                }

            } catch (Exception e) {
                // Failures are printed and swallowed, so the method still answers from whatever
                // the map now holds.
                e.printStackTrace();
            }
        }
        String url = mStreamingUrlMap.get(channel_name);
        // Expiry is checked again after retrieval, so a stale entry never leaves this method; an
        // empty string stands for no URL.
        return (url != null && !isStreamingUrlExpired(channel_name))?url:"";
    }

    @Override
    protected void retrieveStreamingUrl(String channel_name, Tv tv) {
        // id selects channel-specific header sets; url is the page that is fetched and scanned.
        String id = tv.getChannelName();
        String url = tv.getUrl();
        String pattern = tv.getStreamingUrlPattern();
        String referer = tv.getStreamingUrlReferer();
        
        Bundle bundle = new Bundle();
        
        // A desktop browser User-Agent goes with every fetch. The channel's own referer is added
        // last, so it overwrites any Referer set by the header helpers.
        bundle.putString("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36");
        if (id.equals("a_spor")) {
            addASporHeaders(bundle);
        }
        if (id.equals("a_tv") || id.equals("a2_tv") || id.equals("a_haber")) {
            addATvHeaders(bundle);
        }

        if (referer != null) {
            addRefererHeader(bundle, referer);
        }

        Requests http = new Requests();
        String response = http.getHttpResponse(url, null, null,null,bundle);
        String streamingUrl = "";
        try {

            pattern = pattern == null || pattern.isEmpty()?mDefaultStreamingUrlPattern:pattern.replace("\\", "");
            response = response.replace("\\", "");
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(response);
            if (m.find()) {
                streamingUrl = m.group(0);
                streamingUrl = streamingUrl.substring(0, streamingUrl.length() - 1);
                streamingUrl = streamingUrl.replace("\\", "");

                if (url.contains("www.dreamturk.com")) {
                    // For this site, the literal JSON separator before a SecurePath field becomes
                    // a slash, joining the value before it and the SecurePath value into one URL.
                    streamingUrl = streamingUrl.replace("\",\"SecurePath\":\"", "/");
                }
            }
        } catch (Exception e) {
            // A null response or a pattern that fails to compile lands here and leaves
            // streamingUrl empty.
            e.printStackTrace();
        }
        // The URL is stored even when empty, and the update time is refreshed either way.
        setStreamingUrl(channel_name, streamingUrl);
        setStreamingUrlLastUpdate(channel_name);
    }

    private void addRefererHeader(Bundle bundle, String referer) {
            bundle.putString("Referer",referer);
    }

    private void addATvHeaders(Bundle bundle) {
        bundle.putString("Host","securevideotoken.tmgrup.com.tr");
        bundle.putString("Origin","https://www.atv.com.tr");
        bundle.putString("Referer","https://www.atv.com.tr/");
        bundle.putString("X-isApp","false");
    }

    private void addASporHeaders(Bundle bundle) {
        bundle.putString("Host","securevideotoken.tmgrup.com.tr");
        bundle.putString("Origin","https://www.aspor.com.tr");
        bundle.putString("Referer","https://www.aspor.com.tr/");
        bundle.putString("X-isApp","false");
    }

    /**
     * Builds a fixed JSON body from a string literal; it returns null only if the literal fails to
     * parse.
     */
    private JSONObject getATVRequestPayload() {
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject("{\"customer\":\"atv\",\"items\":[{\"url\":\"https://www.atv.com.tr/destan/15-bolum-1-fragman/izle\",\"type\":\"page\",\"by_spark\":null,\"size\":\"520x293\",\"description\":\"Destan\"}],\"page_info\":{\"poster\":null,\"title\":\"ATV Canl\u0131 Yay\u0131n - Canl\u0131 TV \u0130zle\",\"url\":\"https://www.atv.com.tr/canli-yayin\",\"was_sent\":true},\"origin\":\"zagent87.h-cdn.com\"}");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParams;
    }

    /**
     * Posts the WebView load to the UI thread, waits for the shared map to gain a URL, then posts
     * teardown whether or not one was found.
     */
    private void retrieveStreamingUrlWebView(String channel_name, Tv tv) {
        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                retrieveStreamingUrlWebViewOnUiThread(channel_name, tv);
            }
        };
        final Runnable destroyRunnable = new Runnable() {
            @Override
            public void run() {
                destroyWebView();
            }
        };
        // WebView work has to run on the UI thread. This method then blocks its caller for up to
        // 20 seconds, checking every 100 ms (at most 200 checks). The stored URL is cleared before
        // the load is posted, so an expired one does not end the polling at once.
        setStreamingUrl(channel_name, "");
        MainFragment.getInstance().getActivity().runOnUiThread(loadRunnable);
        synchronized (loadRunnable) {
            int duration = 0;
            int step = 100;
            try {
                // Poll until the web view has found a streaming url or 20 seconds have passed
                while(duration < 20000 && (mStreamingUrlMap.get(channel_name) == null || mStreamingUrlMap.get(channel_name).isEmpty())) {
                    // loadRunnable is a local object that nothing else can notify, so each wait
                    // ends by its timeout and acts as a 100 ms sleep; an interrupt stops polling
                    // early.
                    loadRunnable.wait(step);
                    duration += step;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Teardown is only posted here and runs later on the UI thread, so this method can return
        // before the WebView is reset.
        synchronized (destroyRunnable) {
            MainFragment.getInstance().getActivity().runOnUiThread(destroyRunnable);
        }
    }

    private void retrieveStreamingUrlWebViewOnUiThread(String channel_name, Tv tv) {
        retrieveStreamingUrlWebViewOnUiThread(channel_name, tv.getUrl(), tv);
    }

    /**
     * Clears the channel's URL and stamps its update time before loading, so the poller sees an
     * empty entry until a manifest request is intercepted.
     */
    private void retrieveStreamingUrlWebViewOnUiThread(String channel_name, String url, Tv tv) {
        setStreamingUrl(channel_name, "");
        setStreamingUrlLastUpdate(channel_name);
        MainFragment.getInstance().getContext();
        // reuse the player's web view for url retrieval
        mWebView = PlayerFragment.getInstance().getEmbeddedUrlRetrievalWebView();
        // Without a retrieval WebView nothing loads, the entry stays empty, and the caller's poll
        // runs its full 20 seconds.
        if (mWebView == null) {
            return;
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript, DOM storage and autoplay without a gesture let the page's player start on
        // its own and request its manifest, which is what gets intercepted.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // A null agent uses the desktop browser string, an empty one keeps the WebView's default,
        // and any other value is used as given.
        if (tv.getStreamingUrlUserAgent() == null) {
            webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36");
        } else {
            String userAgentString = tv.getStreamingUrlUserAgent();
            if (!userAgentString.isEmpty()) {
                webSettings.setUserAgentString(userAgentString);
            }
        }
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            // page loaded: try to start the video player
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clicks the first element titled Play Video; if there is none, the script throws
                // inside the page and nothing else happens.
                String script = "javascript:(function() {document.querySelector('[title=\"Play Video\"]').click(); })()";
                view.loadUrl(script);
            }
            // request
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView background thread, not the UI thread. An empty ad-host list
                // skips all host blocking, AdBlocker's list included; a null list still checks
                // AdBlocker.
                if (tv.getAdHosts() == null || !tv.getAdHosts().isEmpty()) {
                    String requestUrlString = request.getUrl().toString();
                    URI requestUri = null;
                    try {
                        requestUri = new URI(requestUrlString);
                        String requestHost = requestUri.getHost();
                        if ((tv.getAdHosts() != null && tv.getAdHosts().contains(requestHost)) || AdBlocker.isAdHost(requestHost)) {
                            // Blocked requests get an empty response and are never inspected for a
                            // streaming URL.
                            return AdBlocker.createEmptyResource();
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                inspectRequestForStreamingUrl(view, request, channel_name, tv);

                // Only http and https requests go through the proxy; if the proxied fetch yields
                // null, the WebView loads the request itself.
                if (tv.getServerName().equals("EmbeddedWebViewProxy") && request.getUrl().toString().startsWith("http")) {
                    WebResourceResponse response = getWebResourceResponse(view, request);
                    if (response != null) {
                        return response;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }
        });
        // Keeps the retrieval view from taking focus or clicks.
        mWebView.setFocusableInTouchMode(false);
        mWebView.setFocusable(false);
        mWebView.setClickable(false);
        // Cookies are accepted for this view, including third-party ones set by embedded frames.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.loadUrl(url);
    }

    /**
     * Fetches a request through the proxy on the calling thread and wraps the body for the
     * WebView. It returns null when there is no context or LocalData, on any status other than 200
     * or 201, or on any exception, and the caller then falls back to normal loading.
     */
    private WebResourceResponse getWebResourceResponse(WebView view, WebResourceRequest request) {

        HttpURLConnection urlConnection = null;
        try {
            Context context = Utils.getMainContext();
            if (context == null) return null;
            LocalData localData = RemoteManager.getInstance(context).getLocalData();
            if (localData == null) return null;
            String proxy_address = localData.getProxyAddress();
            String url = proxy_address + request.getUrl().toString();
            URL requestUrl = new URL(url);

            urlConnection = (HttpURLConnection) requestUrl.openConnection();

            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                    // The method is set inside the loop, so it is applied only when the request
                    // has at least one header; otherwise the connection's default GET is used.
                    urlConnection.setRequestMethod(request.getMethod());
                }
            }
            int responseCode = urlConnection.getResponseCode();
            WebResourceResponse response = null;

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream inputStream = urlConnection.getInputStream();
                String mimeType = getMimeType(request.getUrl().toString());
                // The whole body is read into memory before disconnect in the finally block closes
                // the connection, so the returned stream does not depend on it.
                byte[] data = ByteStreams.toByteArray(inputStream);
                ConcurrentHashMap<String, String> headerFields = new ConcurrentHashMap<>();
                for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                    // Repeated values of one header are joined with a comma and a space into a
                    // single entry.
                    headerFields.put(entry.getKey(), TextUtils.join(", ", entry.getValue()));
                }
                Log.d("TESTK", requestUrl.toString());

                // The charset is always reported as utf-8, and the MIME type comes from the URL's
                // extension, not from the response's Content-Type.
                response = new WebResourceResponse(
                        mimeType,
                        "utf-8",
                        responseCode,
                        urlConnection.getResponseMessage(),
                        headerFields,
                        new ByteArrayInputStream(data)
                );
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Wraps a request so its URL carries the proxy prefix while every other property comes from
     * the original; returns null when the context, LocalData or proxy address is missing.
     */
    private WebResourceRequest createProxyWebResourceRequest(final WebResourceRequest request) {
        Context context = Utils.getMainContext();
        if (context == null) return null;
        LocalData localData = RemoteManager.getInstance(context).getLocalData();
        if (localData == null) return null;
        final String proxy_address = localData.getProxyAddress();
        if (proxy_address == null) return null;

        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(proxy_address + request.getUrl().toString());
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public boolean isRedirect() {
                // isRedirect exists only from API 24 (N); earlier platforms report false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return request.isRedirect();
                } else {
                    return false;
                }
            }

            @Override
            public boolean hasGesture() {
                return request.hasGesture();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        };
    }

    /**
     * Called for every request not blocked as an ad. Only the first manifest found is kept: a
     * stored URL is replaced only when it is empty or fails isStreamingUrlValid.
     */
    private void inspectRequestForStreamingUrl(WebView view, WebResourceRequest request, String channel_name, Tv tv) {
        String url = request.getUrl().toString().toLowerCase();


        if (tv.getProxyAddress() != null) {
            String path = url.substring(url.indexOf(Uri.parse(url).getEncodedPath()));
            url = tv.getProxyAddress() + path;
        }
        Log.d("KWN", url);

        // The query is dropped so that parameters do not count; .m3u8 or .mpd anywhere in the
        // remaining text qualifies.
        String base_url = url.split("\\?")[0];
        if (base_url.contains(".m3u8") || base_url.contains(".mpd")) {
            String streaming_url = mStreamingUrlMap.get(channel_name);
            String originalUrl = request.getUrl().toString();
            if (streaming_url == null || streaming_url.isEmpty() || !isStreamingUrlValid(streaming_url)) {
                // Stores the original request URL, not the lower-cased or proxied form, along with
                // the Referer and Origin headers the page sent, either of which may be null.
                setStreamingUrl(channel_name, originalUrl);
                Map<String,String> headers = request.getRequestHeaders();
                setStreamingUrlReferer(channel_name, headers.get("Referer"));
                setStreamingUrlOrigin(channel_name, headers.get("Origin"));
                setStreamingUrlLastUpdate(channel_name);
            }
            if (isStreamingUrlValid(originalUrl)) {
                // Wakes threads waiting on this manager's monitor once a valid manifest is seen.
                synchronized (this) {
                    notifyAll();
                }
            }
        } else if (url.toLowerCase().contains(".png") || url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg") || url.toLowerCase().contains(".tif") || url.toLowerCase().contains(".svg")) {
            // image requests need no handling
        }
    }



    /**
     * Resets the shared retrieval view to a blank page and drops this manager's reference to it.
     * The view is not destroyed, so the next retrieval gets it again from PlayerFragment; like all
     * WebView calls, this must run on the UI thread.
     */
    public void destroyWebView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
            mWebView.onPause();
            mWebView.removeAllViews();
            mWebView.destroyDrawingCache();
            mWebView = null;
        }
    }

    /**
     * Maps a URL to a MIME type by its extension: js is fixed to text/javascript, and any
     * extension MimeTypeMap does not know gives null.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            if (extension.equals("js")) {
                return "text/javascript";
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
