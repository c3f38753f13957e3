package com.github.kiulian.downloader.model.videos;

/**
 * Stand-in for the video downloader library's video info (not served by any registry): it holds
 * the details read from the watch page.
 */
public class VideoInfo {
    private final VideoDetails mDetails;

    public VideoInfo(VideoDetails details) {
        mDetails = details;
    }

    public VideoDetails details() {
        return mDetails;
    }
}
