/*
 * Static Glide wrappers that load an image into an ImageView from a URL, a resource id or a
 * Bitmap. They use either the shared default options, a circle crop, or a centre crop with rounded
 * corners, and the class also offers blocking bitmap fetches and cache clearing. Each loader
 * returns without starting a request when its source is empty: a null or empty URL, a resource id
 * of zero or less, or a null Bitmap. Variants that change options clone defaultOptions first, so
 * the shared instance keeps only its error image.
 */
package com.lorsalix.uslink.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lorsalix.uslink.R;

import java.util.concurrent.ExecutionException;

public class ImageLoader {
    /**
     * Used as is by the plain loaders, where it sets only the error drawable; the cropping
     * variants clone it before adding transforms.
     */
    public static RequestOptions defaultOptions = new RequestOptions().error(R.mipmap.ic_default_header);

    /**
     * The disk cache is cleared off the main thread and the memory cache on it (Glide requires
     * both); this returns before they end.
     */
    public static void clearCache(final Context context) {
        // Clearing must not run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    Glide.get(context).clearDiskCache();
                }
            }.start();
            Glide.get(context).clearMemory();
        } else {
            // Off the main thread the disk is cleared in line, which blocks the caller, and
            // clearing memory is posted to the main looper.
            Glide.get(context).clearDiskCache();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Glide.get(context).clearMemory();
                }
            });
        }
    }

    /**
     * Glide.with(context) ties the request to that context's lifecycle, and the caller's options
     * are applied unchanged.
     */
    public static void loadImage(Context context, ImageView imageView, String url, RequestOptions options) {
        if (TextUtils.isEmpty(url)) return;
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        loadImage(context, imageView, url, defaultOptions);
    }

    public static void loadImage(Context context, ImageView imageView, int resourceId, RequestOptions options) {
        // Resource ids are positive, so zero or less counts as no image.
        if (resourceId <= 0) return;
        Glide.with(context).load(resourceId).apply(options).into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, Bitmap bitmap, RequestOptions options) {
        if (bitmap == null) return;
        Glide.with(context).load(bitmap).apply(options).into(imageView);
    }


    public static void loadImage(Context context, ImageView imageView, int resourceId) {
        loadImage(context, imageView, resourceId, defaultOptions);
    }

    public static void loadImage(Context context, ImageView imageView, Bitmap bitmap) {
        loadImage(context, imageView, bitmap, defaultOptions);
    }

    /**
     * Uses a circle-cropped clone of the defaults with the same default error image; no
     * placeholder drawable is set.
     */
    public static void loadImageWithPlaceholder(Context context, ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) return;
        Glide.with(context).load(url).apply(defaultOptions.clone().circleCrop().error(R.mipmap.ic_default_header)).into(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, Bitmap bitmap) {
        if (bitmap == null) return;
        Glide.with(context).load(bitmap).apply(defaultOptions.clone().circleCrop().error(R.mipmap.ic_default_header)).into(imageView);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, int resourceId) {
        if (resourceId <= 0) return;
        Glide.with(context).load(resourceId).apply(defaultOptions.clone().circleCrop().error(R.mipmap.ic_default_header)).into(imageView);
    }

    public static void loadImageRounded(Context context, ImageView imageView, String url, int radius) {
        if (TextUtils.isEmpty(url)) return;
        // Unlike the other loaders this uses ic_launcher as the error image and rounds the corners.
        Glide.with(context).load(url).apply(defaultOptions.clone().centerCrop().error(R.mipmap.ic_launcher).transform(new RoundedCorners(radius))).into(imageView);
    }

    /**
     * Same options as the URL variant: centre crop, then corners rounded by radius pixels, with
     * ic_launcher shown on error.
     */
    public static void loadImageRounded(Context context, ImageView imageView, int resourceId, int radius) {
        if (resourceId <= 0) return;
        Glide.with(context).load(resourceId).apply(defaultOptions.clone().centerCrop().error(R.mipmap.ic_launcher).transform(new RoundedCorners(radius))).into(imageView);
    }

    /**
     * Blocks the calling thread until Glide has decoded the resource, then hands the bitmap to the
     * callback on that same thread; Glide requires get() to run off the main thread.
     */
    public static void loadBitmap(Context context, int resourceId, BitmapCallback callback) {
        if (resourceId <= 0) return;
        RequestBuilder<Bitmap> req = Glide.with(context).asBitmap().load(resourceId);
        // With a null callback the request is built but submit() is never called.
        if (callback != null)
            try {
                callback.onBitmapLoaded(req.submit().get());
            } catch (InterruptedException e) {
                // On interruption or a failed load the error is printed and the callback is not
                // called.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
    }

    /**
     * Same blocking flow as the resource version, for a non-empty URL.
     */
    public static void loadBitmap(Context context, String url, BitmapCallback callback) {
        if (TextUtils.isEmpty(url)) return;
        RequestBuilder<Bitmap> req = Glide.with(context).asBitmap().load(url);
        if (callback != null)
            try {
                callback.onBitmapLoaded(req.submit().get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
    }

    /**
     * Receives the decoded bitmap on the thread that called loadBitmap.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
