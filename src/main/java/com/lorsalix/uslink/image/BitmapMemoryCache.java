package com.lorsalix.uslink.image;

import android.graphics.Bitmap;
import android.support.v4.k.j;

import com.b.a.a.n;

public class BitmapMemoryCache implements n.b{

    /**
     * Free memory over four, with a 20 MB floor: 100 MB free gives 25 MB.
     */
    private int cacheSize = (int) Math.max(Runtime.getRuntime().freeMemory()/4, 20 * 1024 * 1024);
    private j<String, Bitmap> cache = new j<String, Bitmap>(cacheSize) {

        @Override
        protected int b(String key, Bitmap value) {
            return bitmapSize(key, value);
        }

        protected int bitmapSize(String key, Bitmap value) {
            // Pixel byte count, e.g. ARGB_8888 at 100x50 is 400 row bytes x 50 = 20000.
            int bitmapSize = value.getRowBytes() * value.getHeight();
            return bitmapSize;
        }
    };

    @Override
    public Bitmap a(String key) {
        return cache.a(key);
    }

    @Override
    public void a(String key, Bitmap bitmap) {
        cache.a(key, bitmap);
    }
}
