package com.aldeto.androidtv.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options GlideRequests keeps; it adds nothing to RequestOptions.
 */
public final class GlideOptions extends RequestOptions {
    public GlideOptions() {
    }
}
