package com.github.kiulian.downloader.model.videos;

/**
 * Stand-in for the video downloader library's video details (not served by any registry): the
 * live status and the HLS manifest URL, null when the page gives none.
 */
public class VideoDetails {
    private final boolean mIsLive;
    private final String mLiveUrl;

    public VideoDetails(boolean isLive, String liveUrl) {
        mIsLive = isLive;
        mLiveUrl = liveUrl;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public String liveUrl() {
        return mLiveUrl;
    }
}
