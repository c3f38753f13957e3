package com.github.kiulian.downloader;

import com.github.kiulian.downloader.downloader.request.RequestVideoInfo;
import com.github.kiulian.downloader.downloader.response.Response;
import com.github.kiulian.downloader.model.videos.VideoDetails;
import com.github.kiulian.downloader.model.videos.VideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the video downloader library (not served by any registry), with only what
 * YoutubeUrlManager calls. getVideoInfo loads the video's watch page and reads the player
 * response the page embeds: videoDetails.isLive and streamingData.hlsManifestUrl. The response's
 * data() is null when the page cannot be loaded or holds no player response.
 */
public class YoutubeDownloader {
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse";
    private static final int TIMEOUT_MS = 3000;

    public Response<VideoInfo> getVideoInfo(RequestVideoInfo request) {
        VideoInfo videoInfo = null;
        try {
            String page = load(WATCH_URL + request.getVideoId());
            int at = page.indexOf(PLAYER_RESPONSE);
            int start = at < 0 ? -1 : page.indexOf('{', at);
            if (start >= 0) {
                // The tokener reads one object and stops, so the script after it is ignored.
                JSONObject player = (JSONObject) new JSONTokener(page.substring(start)).nextValue();
                JSONObject details = player.optJSONObject("videoDetails");
                JSONObject streaming = player.optJSONObject("streamingData");
                boolean isLive = details != null && details.optBoolean("isLive");
                String liveUrl = streaming != null && streaming.has("hlsManifestUrl") ? streaming.getString("hlsManifestUrl") : null;
                videoInfo = new VideoInfo(new VideoDetails(isLive, liveUrl));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Response<>(videoInfo);
    }

    private String load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
