/*
 * Volley image cache kept in memory: an LruCache keyed by string whose capacity is counted in
 * bytes, with each bitmap weighed by its row bytes times its height so that eviction follows
 * memory use.
 */
package com.lorsalix.uslink.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache implements ImageLoader.ImageCache{

    /**
     * Capacity is the larger of a quarter of the heap currently free and 20 MiB; for example, 40
     * MiB free gives 10 MiB, so 20 MiB is used.
     */
    private int cacheSize = (int) Math.max(Runtime.getRuntime().freeMemory()/4, 20 * 1024 * 1024);
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return bitmapSize(key, value);
        }

        protected int bitmapSize(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    @Override
    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
