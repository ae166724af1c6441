package com.zalveno.tvui.volley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import lib.core.protocol.cache.RequestManager;

/**
 * Loads images through Volley's ImageLoader, on the app's request queue and with CacheManager as
 * its memory cache, and hands them over as ImageResponses.
 */
public class ImageRequestHelper {
    /**
     * Told once the image is there (isImmediate: straight from the memory cache), or of the
     * error.
     */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageResponse response, boolean isImmediate);
    }

    /**
     * A loaded image.
     */
    public static class ImageResponse {
        private final Resources resources;
        private final ImageLoader.ImageContainer container;
        private final boolean own;
        private BitmapDrawable copy;

        ImageResponse(Resources resources, ImageLoader.ImageContainer container, boolean own) {
            this.resources = resources;
            this.container = container;
            this.own = own;
        }

        /**
         * The image as a drawable: the cache's RecyclingBitmapDrawable while the cache holds it,
         * or, for a listener that owns its picture, a copy that it may recycle.
         */
        public BitmapDrawable getDrawable() {
            Bitmap bitmap = container.getBitmap();
            if (bitmap == null) {
                return null;
            }
            if (own) {
                if (copy == null) {
                    copy = new BitmapDrawable(resources, bitmap.copy(bitmap.getConfig(), false));
                }
                return copy;
            }
            BitmapDrawable drawable = CacheManager.getInstance().getDrawable(bitmap);
            return drawable != null ? drawable : new BitmapDrawable(resources, bitmap);
        }

        public String getRequestUrl() {
            return container.getRequestUrl();
        }
    }

    private static ImageLoader imageLoader;
    private static Context loaderApp;

    /**
     * The shared ImageLoader, one per application as its request queue. Use it on the main thread
     * only.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        Context app = context.getApplicationContext();
        if (imageLoader == null || loaderApp != app) {
            loaderApp = app;
            CacheManager.getInstance().setResources(app.getResources());
            imageLoader = new ImageLoader(RequestManager.getInstance().getRequestQueue(app),
                    CacheManager.getInstance());
        }
        return imageLoader;
    }

    /**
     * Loads the image at url and tells listener; returns the container that cancels the request,
     * or null when there is no url (the listener is told of an error).
     */
    public static ImageLoader.ImageContainer load(Context context, String url,
            final ImageListener listener) {
        return load(context, url, listener, false);
    }

    /**
     * As load(context, url, listener); with own, the listener gets a copy of the picture.
     */
    static ImageLoader.ImageContainer load(Context context, String url,
            final ImageListener listener, final boolean own) {
        if (TextUtils.isEmpty(url)) {
            listener.onErrorResponse(new VolleyError("no image url"));
            return null;
        }
        final Resources resources = context.getApplicationContext().getResources();
        return getImageLoader(context).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                // The immediate answer of an image not in the cache carries no bitmap yet.
                if (container.getBitmap() != null) {
                    listener.onResponse(new ImageResponse(resources, container, own), isImmediate);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
    }
}
