package com.zalveno.tvui.volley;

import android.content.Context;

/**
 * Loads an image by URL for the callers that want the result themselves: each gets its own copy
 * of the picture, which it may recycle without touching the cache or another screen.
 */
public class ImageLoaderUtil {
    private ImageLoaderUtil() {
    }

    public static void loadImage(Context context, String url, ImageRequestHelper.ImageListener listener) {
        ImageRequestHelper.load(context, url, listener, true);
    }
}
