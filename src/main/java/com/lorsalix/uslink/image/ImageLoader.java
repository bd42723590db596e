package com.lorsalix.uslink.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.c.a.c_2;
import com.c.a.d.d.a.w;
import com.c.a.h.g;
import com.c.a.k;
import com.lorsalix.uslink.R;

import java.util.concurrent.ExecutionException;

public class ImageLoader {
    /**
     * Shared by every overload that takes no options of its own.
     */
    public static g defaultOptions = new g().h(R.mipmap.ic_default_header);

    /**
     * On the main thread both calls run on a new thread and this returns before they end;
     * otherwise they run in order on the caller's thread.
     */
    public static void clearCache(final Context context) {
        // Clearing must not run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    c_2.b(context).h();
                    c_2.b(context).g();
                }
            }.start();
        } else {
            c_2.b(context).h();
            c_2.b(context).g();
        }
    }

    public static void loadImage(Context context, ImageView imageView, String url, g options) {
        // An empty url leaves the ImageView untouched, so it keeps whatever it showed.
        if (TextUtils.isEmpty(url)) return;
        c_2.c(context).b(url).a(options).a(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        loadImage(context, imageView, url, defaultOptions);
    }

    public static void loadImage(Context context, ImageView imageView, int resourceId, g options) {
        // Resource ids of zero or below are ignored the same way.
        if (resourceId <= 0) return;
        c_2.c(context).b(resourceId).a(options).a(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, Bitmap bitmap, g options) {
        if (bitmap == null) return;
        c_2.c(context).b(bitmap).a(options).a(imageView);
    }


    public static void loadImage(Context context, ImageView imageView, int resourceId) {
        loadImage(context, imageView, resourceId, defaultOptions);
    }

    public static void loadImage(Context context, ImageView imageView, Bitmap bitmap) {
        loadImage(context, imageView, bitmap, defaultOptions);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) return;
        c_2.c(context).b(url).a(defaultOptions.s().h(R.mipmap.ic_default_header)).a(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, Bitmap bitmap) {
        if (bitmap == null) return;
        c_2.c(context).b(bitmap).a(defaultOptions.s().h(R.mipmap.ic_default_header)).a(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, int resourceId) {
        if (resourceId <= 0) return;
        c_2.c(context).b(resourceId).a(defaultOptions.s().h(R.mipmap.ic_default_header)).a(imageView);
    }

    public static void loadImageRounded(Context context, ImageView imageView, String url, int radius) {
        if (TextUtils.isEmpty(url)) return;
        // Unlike the other loaders this passes ic_launcher to h() and the radius to w.
        c_2.c(context).b(url).a(defaultOptions.m().h(R.mipmap.ic_launcher).b(new w(radius))).a(imageView);
    }

    public static void loadImageRounded(Context context, ImageView imageView, int resourceId, int radius) {
        if (resourceId <= 0) return;
        c_2.c(context).b(resourceId).a(defaultOptions.m().h(R.mipmap.ic_launcher).b(new w(radius))).a(imageView);
    }

    /**
     * Calls back on the calling thread and only on success; on interruption or failure the error
     * is printed and the callback never runs.
     */
    public static void loadBitmap(Context context, int resourceId, BitmapCallback c) {
        if (resourceId <= 0) return;
        k<Bitmap> req = c_2.c(context).j().b(resourceId);
        // With a null callback the request is built but c() is never called.
        if (c != null)
            try {
                c.onBitmapLoaded(req.c().get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
    }

    /**
     * Same contract as the resource-id version; an empty url returns without calling back.
     */
    public static void loadBitmap(Context context, String url, BitmapCallback c) {
        if (TextUtils.isEmpty(url)) return;
        k<Bitmap> req = c_2.c(context).j().b(url);
        if (c != null)
            try {
                c.onBitmapLoaded(req.c().get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
