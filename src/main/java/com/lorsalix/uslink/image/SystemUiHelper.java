/*
 * Sets the system UI visibility flags on an activity's decor view from a numeric mode, adding each
 * flag only on platform levels that define it. Mode 0 lays content out behind the status and
 * navigation bars, mode 1 also hides both bars, and any other mode changes nothing.
 */
package com.lorsalix.uslink.image;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * 根据不同的显示模式，来设置状态栏
 */

public class SystemUiHelper {
    public static void setSystemUiMode(Activity context, int mode) {
        View decorView = context.getWindow().getDecorView();
        // Starting from zero means that on a device below every version check, mode 0 or 1 writes
        // an empty flag set and clears flags set earlier.
        int systemUiVisibility = 0;
        switch (mode) {
            case 0://full screen layout
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                decorView.setSystemUiVisibility(systemUiVisibility);
                break;
            case 1://hide status bar and navigation bar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // ORs onto the hide-navigation bit from the step above rather than replacing
                    // it, so on JELLY_BEAN and later mode 1 keeps that bit.
                    systemUiVisibility = systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    systemUiVisibility = systemUiVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                decorView.setSystemUiVisibility(systemUiVisibility);
                break;
            default:
                break;
        }
    }
}
