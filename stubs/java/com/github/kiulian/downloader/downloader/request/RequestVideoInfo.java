package com.github.kiulian.downloader.downloader.request;

/**
 * Stand-in for the video downloader library's info request (not served by any registry): it only
 * names the video whose watch page YoutubeDownloader reads.
 */
public class RequestVideoInfo {
    private final String mVideoId;

    public RequestVideoInfo(String videoId) {
        mVideoId = videoId;
    }

    public String getVideoId() {
        return mVideoId;
    }
}
