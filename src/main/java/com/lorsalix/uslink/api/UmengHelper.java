package com.lorsalix.uslink.api;

import android.content.Context;

import com.lorsalix.uslink.ui2.Logger;

/**
 * Stand-in for the analytics service, which is not rebuilt: each event and page is only written
 * to the log through Logger, and nothing is sent anywhere.
 */
public class UmengHelper {

    private static final String TAG = "UmengHelper";

    public static void onEvent(Context context, String eventId) {
        Logger.info(TAG, "event " + eventId);
    }

    public static void onPageStart(String pageName) {
        Logger.info(TAG, "page start " + pageName);
    }

    public static void onPageEnd(String pageName) {
        Logger.info(TAG, "page end " + pageName);
    }

    public static void onResume(Context context) {
        Logger.info(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Logger.info(TAG, "pause " + context.getClass().getSimpleName());
    }
}
