/*
 * Stateless helpers for the UI: size formatting, version lookup, screen measurement, space
 * trimming, unit conversion, window capture and guarded dialogs. The methods share no state and
 * can be called in any order. getStatusBarHeight reads resources through MainApp.getInstance() and
 * so needs the application object in place. captureScreen and SafeDialog.show both stay quiet on a
 * bad window: the first returns null on any exception, and the second simply does not show.
 */
package com.lorsalix.uslink.ui2;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lorsalix.uslink.MainApp;

import java.lang.ref.WeakReference;

/**
 * Summary: 与View相关的工具类
 */

@SuppressWarnings({"deprecation", "unused"})
public class ViewUtils {
    // Four rows of two ARGB ints each; both ints in a row share their colour bits, the first fully
    // opaque (alpha ff) and the second partly transparent (alpha ea).
    public static final int[][] themeColors = new int[][]{
            new int[]{0xff03a9f4, 0xea03a9f4},
            new int[]{0xffff9800, 0xeaff9800},
            new int[]{0xff009688, 0xea009688},
            new int[]{0xffd4237a, 0xead4237a}
    };


    // Each table holds ten letters, indexed 0 to 9: A to J here, K to T below.
    public static final char[] charTableB = new char[]{
            'A', 'B', 'C', 'D', 'E',
            'F', 'G', 'H', 'I', 'J'
    };
    public static final char[] charTableC = new char[]{
            'K', 'L', 'M', 'N', 'O',
            'P', 'Q', 'R', 'S', 'T'
    };

    /**
     * 格式化
     * @param size 字节
     * @param decimals 保留位数
     */
    public static String formatSize(long size, int decimals) {
        // With decimals 2 the pattern is %.2f; String.format uses the default locale, so the
        // decimal separator may be a comma.
        String format = "%." + decimals + "f";
        // Below 1024 the raw byte count is printed without decimals. Larger sizes step by powers
        // of 1024: 1536 with decimals 1 gives 1.5K, and 1572864 with decimals 2 gives 1.50MB.
        if (size < 1024) {
            return (size + "B");
        } else if (size < 1024 * 1024) {
            double kSize = size / 1024.0;
            return String.format(format, kSize) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            // size / 1024 is integer division, so bytes under a whole KB are dropped first:
            // 1048576 + 500 still prints as 1.00MB.
            double mSize = size / 1024 / 1024.0;
            return String.format(format, mSize) + "MB";
        } else {
            // 1024 * 1024 * 1024 is 2^30, which fits an int, so the threshold above compares
            // correctly against the long size.
            double gSize = size / 1024 / 1024 / 1024.0;
            return String.format(format, gSize) + "GB";
        }
    }

    /**
     * 获取应用程序的版本号
     *
     * @param context 上下文
     * @return 返回版本号
     */
    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup throws, because the exception is swallowed.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Exception ex) {
        }
        return versionCode;
    }

    /**
     * 获取应用程序的版本名
     *
     * @param context 上下文
     * @return 返回版本名
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            // A null or empty versionName becomes "", just as a failed lookup does.
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception ex) {
        }
        return versionName;
    }

    /**
     * 获取屏幕的高度.
     *
     * @param act 活动(窗口)
     * @return 屏幕的高度
     */
    public static int getScreenHeight(Activity act) {
        int screenHeight = 0;
        WindowManager wm = act.getWindowManager();
        Display display = wm.getDefaultDisplay();

        // Display.getSize needs API 13; older devices fall back to the deprecated getHeight.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point outSize = new Point();
            display.getSize(outSize);
            screenHeight = outSize.y;
        } else {
            screenHeight = display.getHeight();
        }
        return screenHeight;
    }

    /**
     * 获取屏幕的宽度
     * @param act 活动(窗口)
     * @return 屏幕的宽度
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Activity act) {
        WindowManager wm = act.getWindowManager();

        // Always uses the deprecated getWidth, with no API split as in getScreenHeight.
        return wm.getDefaultDisplay().getWidth();
    }


    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度
     */
    public static int getStatusBarHeight() {
        Resources resources = MainApp.getInstance().getResources();
        // Looks up the platform dimen status_bar_height in the android package and returns it in
        // pixels.
        return resources.getDimensionPixelSize(
                resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * 去掉字符串两边的空格
     */
    public static String trim(String str) {
        // Only the ASCII space is removed, one per recursive call, so tabs and newlines stay,
        // unlike String.trim: "  ab " gives "ab".
        return trimLeft(trimRight(str));
    }

    /**
     * 去掉字符串左边的空格
     */
    public static String trimLeft(String str) {
        if (str.startsWith(" ")) {
            return trimLeft(str.substring(1, str.length()));
        }
        return str;
    }

    /**
     * 去掉字符串右边的空格
     */
    public static String trimRight(String str) {
        if (str.endsWith(" ")) {
            return trimRight(str.substring(0, str.length() - 1));
        }
        return str;
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative results: at density
        // 2.0, 25 px gives 12.5 + 0.5 = 13 dp.
        return (int) (px / scale + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int pxToSp(Context context, float px) {
        // scaledDensity includes the user's font-size setting, so sp conversions follow it while
        // dp ones do not.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / scale + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * 截屏
     *
     * @param activity 当前屏幕的标活动（任意界面）
     */
    public static Bitmap captureScreen(Activity activity) {
        try {
            // View 提供了 setDrawingCacheEnable 方法所以我们可以使用view类 获得当前屏幕图像
            // 获取当前要截屏的代码
            View currentView = activity.getWindow().getDecorView();
            // 设置当前的 View 是否能够获取截屏需要处理图像
            currentView.setDrawingCacheEnabled(true);
            // 获取当前view缓存bitmap
            currentView.buildDrawingCache();
            // 获取当前屏幕的矩形范围
            Rect rect = new Rect();
            // 获取状态栏的高度
            currentView.getWindowVisibleDisplayFrame(rect);
            // 获取状态栏的高度
            int statusBarHeight = rect.top;

            // The crop starts at rect.top, the top of the visible frame, and spans the full screen
            // height minus that offset, which leaves the status bar out: a 1920-pixel screen with
            // top 72 gives 1848 rows.
            WindowManager windowManager = activity.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int mScreenWidth = displayMetrics.widthPixels;
            int mScreenHeight = displayMetrics.heightPixels;

            // 获取当前软件屏幕的宽度和高度
            int screenHeight = mScreenHeight - statusBarHeight;

            // 获取屏幕显示位图
            Bitmap screenBitmap = Bitmap.createBitmap(
                    currentView.getDrawingCache(), 0, statusBarHeight,
                    mScreenWidth, screenHeight);
            // 销毁缓存
            currentView.destroyDrawingCache();
            // The cache is released only after createBitmap has used it.
            currentView.setDrawingCacheEnabled(false);

            return screenBitmap;
        } catch (Exception e) {
            // Any failure, such as a null drawing cache or a crop beyond the cached bitmap, yields
            // null instead of an exception.
            return null;
        }
    }

    /**
     * 回调
     */
    public static abstract class Callback {
        /**
         * Single hook that subclasses fill with the confirm action.
         */
        public abstract void onConfirm();
    }

    /**
     * 安全弹框，避免内存泄漏
     */
    public static class SafeDialog extends Dialog {
        /**
         * Held weakly so show() can check whether the context still exists.
         */
        private WeakReference<Context> contextRef;

        public SafeDialog(Context context) {
            super(context);
            contextRef = new WeakReference<>(context);
        }

        public SafeDialog(Context context, int themeResId) {
            super(context, themeResId);
            contextRef = new WeakReference<>(context);
        }

        protected SafeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void show() {
            // Skips showing when the context was collected, is the Application, or is an Activity
            // that is finishing. On API 17 and later it also skips a destroyed Activity, since
            // isDestroyed exists only from that level.
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            if (context instanceof Application) {
                return;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                }
            }
            super.show();
        }
    }
}
