package com.zalveno.tvui.volley;

import android.content.Context;

/**
 * Loads an image by URL for the callers that want the result themselves.
 */
public class ImageLoaderUtil {
    private ImageLoaderUtil() {
    }

    public static void loadImage(Context context, String url, ImageRequestHelper.ImageListener listener) {
        ImageRequestHelper.load(context, url, listener);
    }
}
