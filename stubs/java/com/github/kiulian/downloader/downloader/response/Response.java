package com.github.kiulian.downloader.downloader.response;

/**
 * Stand-in for the video downloader library's response (not served by any registry): data() is
 * the result, or null when the request failed.
 */
public class Response<T> {
    private final T mData;

    public Response(T data) {
        mData = data;
    }

    public T data() {
        return mData;
    }
}
