/*
 * Resolves configured YouTube source URLs into playable stream URLs and caches them, along with
 * scraped video ids, in persisted maps. The cache key is the source URL itself, which may carry
 * the real page after a streaming-ip= marker. retrieveStreamingUrl derives a video id from the
 * URL's shape or by scraping the page, then asks the YoutubeDownloader library for the live HLS
 * URL. getStreamingUrl can run that on a worker thread and wait for it. When no live URL is found,
 * the key itself is stored as the stream URL.
 */
package com.aldeto.androidtv.url;

import android.os.Process;

import com.github.kiulian.downloader.YoutubeDownloader;
import com.github.kiulian.downloader.downloader.request.RequestVideoInfo;
import com.github.kiulian.downloader.downloader.response.Response;
import com.github.kiulian.downloader.model.videos.VideoDetails;
import com.github.kiulian.downloader.model.videos.VideoInfo;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.network.Requests;
import com.aldeto.androidtv.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Caching the youtube streaming urls and video ids for the whole app.
 */
public class YoutubeUrlManager extends UrlManager {
    /**
     * Storage names for the URL, timestamp and video id maps. This class loads and saves the video
     * id map itself rather than through UrlManager.
     */
    public static String YOUTUBE_URL_MAP_KEY_NAME = "youtube-url-map";  // To store data on disk for later usages
    public static String YOUTUBE_URL_LAST_UPDATE_MAP_KEY_NAME = "youtube-url-last-update-map";  // To store data on disk for later usages
    public static String YOUTUBE_VIDEO_ID_MAP_KEY_NAME = "youtube-video-id-map";  // To store data on disk for later usages

    private static YoutubeUrlManager sYoutubeUrlManager;
    /**
     * Milliseconds getStreamingUrl waits on the retrieval thread before interrupting it.
     */
    private static int retrieve_url_time_out = 7000;
    private static YoutubeDownloader sDownloader;
    /**
     * Maps a source URL key to the live video id scraped from its page, so later refreshes skip
     * the page fetch while the id is cached.
     */
    private ConcurrentHashMap<String, String> mVideoIdMap;

    private YoutubeUrlManager() {
        super();
        sDownloader = new YoutubeDownloader();
        ConcurrentHashMap<String, String> saved_map = Utils.loadMapFromInternalStorage(YOUTUBE_VIDEO_ID_MAP_KEY_NAME);
        if (saved_map != null) {
            mVideoIdMap = saved_map;
        } else {
            mVideoIdMap = new ConcurrentHashMap<>();
        }
    }

    public static YoutubeUrlManager getObject() {
        if (sYoutubeUrlManager == null) {
            sYoutubeUrlManager = new YoutubeUrlManager();
        }
        return sYoutubeUrlManager;
    }

    @Override
    protected String getUrlMapKeyName() {
        return YOUTUBE_URL_MAP_KEY_NAME;
    }

    @Override
    protected String getUrlLastUpdateMapKeyName() {
        return YOUTUBE_URL_LAST_UPDATE_MAP_KEY_NAME;
    }

    public void clearVideoId(String key) {
        mVideoIdMap.remove(key);
        Utils.asyncSaveMapToInternalStorage(YOUTUBE_VIDEO_ID_MAP_KEY_NAME, mVideoIdMap);
    }

    public void setVideoId(String key, String video_id) {
        mVideoIdMap.put(key, video_id);
        Utils.asyncSaveMapToInternalStorage(YOUTUBE_VIDEO_ID_MAP_KEY_NAME, mVideoIdMap);
    }

    /**
     * Unlike UrlManager.asyncRetrieveStreamingUrls, this does not look the channel up in local
     * data; the given URL and Tv go straight to retrieveStreamingUrl.
     */
    public Thread asyncRetrieveStreamingUrl(final String url, final Tv tv) {
        final Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                retrieveStreamingUrl(url, tv);
            }
        }, "youtube-streaming-url-retrieval-thread");
        thr.start();
        return thr;
    }

    /**
     * With blocking set, a missing, empty or expired entry is fetched on a worker thread, and this
     * call waits up to 7 s before interrupting it. The map is then read, and an absent or expired
     * entry comes back as an empty string.
     */
    public String getStreamingUrl(String key, Tv tv, boolean blocking) {
        if (blocking) {

            if (!mStreamingUrlMap.containsKey(key) || mStreamingUrlMap.get(key) == "" ||
                    isStreamingUrlExpired(key)) {
                try {
                    // Retrieving the url synchronously
                    Thread thr = asyncRetrieveStreamingUrl(key, tv);
                    synchronized (thr) {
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

        String streamingUrl = mStreamingUrlMap.get(key);
        if (streamingUrl == null || isStreamingUrlExpired(key)) {
            streamingUrl = "";
        }
        return streamingUrl;
    }

    @Override
    public void retrieveStreamingUrl(String key, Tv tv) {
        String video_id = "";
        String url = key;
        final String START_FLAG = "streaming-ip=";
        // A key of the form <prefix>?streaming-ip=<page> is split on the marker. Exactly two parts
        // keep <page>; any other count empties url and skips the id lookup.
        if (url.contains("?" + START_FLAG)) {
            String[] parts = url.split(START_FLAG);
            if (parts.length == 2) {
                url = parts[1];
            } else {
                url = "";
            }
        }

        if (!url.isEmpty()) {
            // For embed, live and short links the id is the last path segment, so a path ending in
            // /abc gives abc.
            if (url.startsWith("https://www.youtube.com/embed/") || url.startsWith("https://www.youtube.com/live/") ||
                    url.startsWith("https://youtu.be/")) {
                String[] parts = url.split("/");
                video_id = parts[parts.length - 1];
            } else if (url.startsWith("https://www.youtube.com/watch")) {
                // For watch links, the text after the last v= is cut at the first &, so
                // watch?v=abc&t=5 gives abc.
                String[] head = url.split("v=");
                head = head[head.length - 1].split("&");
                // The video id is the part before any further query parameter
                video_id = head[0];
            } else if (url.startsWith("https://www.youtube.com/channel") ||
                    url.startsWith("https://www.youtube.com/")) {
                // Any other page is fetched with a 3 s timeout and searched for the
                // liveStreamabilityRenderer videoId. A found id is cached in mVideoIdMap, and a
                // cached id is reused without a request.
                if (!mVideoIdMap.containsKey(key) || mVideoIdMap.get(key).isEmpty()) {
                    String page_content = "";
                    Requests requests = new Requests();
                    requests.setTimeout(3000);
                    String page_string = requests.getHttpResponse(url, null, null, null, null);
                    if (!page_string.isEmpty()) {
                        page_content = page_string;
                    }
                    if (!page_content.isEmpty()) {
                        Pattern pattern = Pattern.compile("\"liveStreamabilityRenderer\":\\{\"videoId\":\"(.*?)\"");
                        Matcher matcher = pattern.matcher(page_content);
                        if (matcher.find()) {
                            String video_part = matcher.group(0);
                            if (video_part.length() > 10) {
                                int pos = video_part.indexOf("videoId");
                                int len = 10;
                                // pos + 10 skips videoId":" (7 + 3 characters) and length - 1
                                // drops the closing quote, so ..."videoId":"abc" yields abc.
                                video_part = video_part.substring(pos + len, video_part.length() - 1);
                                video_id = video_part;
                                setVideoId(key, video_id);
                            }
                        }
                    }
                } else {
                    video_id = mVideoIdMap.get(key);
                }
            }
        }

        // The key is the fallback stream URL when no id or no live URL is found, and it is
        // time-stamped as fresh either way.
        String streaming_url = key;

        if (!video_id.isEmpty()) {

            String hls_url = extractHlsUrl(video_id);
            if (!hls_url.isEmpty()) {
                streaming_url = hls_url;
            }
        }

        setStreamingUrl(key, streaming_url);
        setStreamingUrlLastUpdate(key);
    }

    /**
     * Returns the library's live URL only for a live video. A null response, missing data or a
     * video that is not live gives an empty string.
     */
    public String extractHlsUrl(String video_id) {
        String hls_url = "";
        RequestVideoInfo request = new RequestVideoInfo(video_id);
        Response<VideoInfo> response = sDownloader.getVideoInfo(request);
        if (response == null) {
            return hls_url;
        }
        VideoInfo video = response.data();
        if (video == null) {
            return hls_url;
        }
        VideoDetails details = video.details();
        if (details.isLive()) {
            String live_url = details.liveUrl();
            if (live_url != null) {
                hls_url = live_url;
            }

        }
        return hls_url;
    }
}
