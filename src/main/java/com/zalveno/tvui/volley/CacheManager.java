/*
 * Keeps one process-wide LRU of RecyclingBitmapDrawables keyed by request key, plus an identity
 * map from each cached bitmap back to its drawable. putBitmap marks a drawable cached and records
 * it in both. When LruCache drops an entry, entryRemoved unmarks the drawable and removes it from
 * the map, so the drawable can recycle its bitmap once no view shows it. setResources supplies the
 * Resources handed to each new drawable; until it is called, they get null.
 */
package com.zalveno.tvui.volley;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The memory cache of loaded images: an LRU of drawables up to an eighth of the heap, which
 * Volley's ImageLoader reads and fills.
 */
public class CacheManager implements ImageLoader.ImageCache {
    private static final CacheManager instance = new CacheManager();

    /**
     * Keyed by reference, because getBitmap hands out the very Bitmap object that putBitmap
     * stored.
     */
    private final Map<Bitmap, RecyclingBitmapDrawable> byBitmap = new IdentityHashMap<Bitmap, RecyclingBitmapDrawable>();
    private final LruCache<String, RecyclingBitmapDrawable> cache;
    private Resources resources;

    public static CacheManager getInstance() {
        return instance;
    }

    private CacheManager() {
        // The limit is in kilobytes, matching sizeOf. With a 256 MB heap, 262144 KB / 8 gives
        // 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, RecyclingBitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                // At least 1, so a 500-byte bitmap, which divides to 0, still counts against the
                // limit.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue,
                    RecyclingBitmapDrawable newValue) {
                // This runs on eviction, on evictAll and on replacement under the same key. The
                // lock is shared with putBitmap and getDrawable.
                synchronized (byBitmap) {
                    byBitmap.remove(oldValue.getBitmap());
                }
                oldValue.setIsCached(false);
            }
        };
    }

    void setResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Empties the cache.
     */
    public void clearCache() {
        cache.evictAll();
    }

    @Override
    public Bitmap getBitmap(String key) {
        RecyclingBitmapDrawable drawable = cache.get(key);
        return drawable != null ? drawable.getBitmap() : null;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(resources, bitmap);
        drawable.setIsCached(true);
        cache.put(key, drawable);
        synchronized (byBitmap) {
            byBitmap.put(bitmap, drawable);
        }
    }

    /**
     * The cached drawable of bitmap, or null if the cache no longer holds it.
     */
    RecyclingBitmapDrawable getDrawable(Bitmap bitmap) {
        synchronized (byBitmap) {
            return byBitmap.get(bitmap);
        }
    }
}
