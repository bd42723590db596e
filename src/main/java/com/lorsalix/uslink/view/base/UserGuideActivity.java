/*
 * Shows a one-time hint over a chosen view the first time a subclass screen asks for it. A
 * subclass calls showGuide with one or two view ids, and a global layout listener on the first
 * view measures its on-screen rectangle and stores it in rects under a key built from pageName and
 * the id. After the delay, a full-screen GuideView is added over the content area. When the guide
 * reports success, the key is saved as shown in SettingsStore, the showing flag is cleared, and
 * the second view (or the first) is clicked. The showing flag keeps a second guide from starting
 * while one is on screen.
 */
package com.lorsalix.uslink.view.base;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.widget.other.GuideView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/* Activity 首次打开的友好提示功能
 *       use: 1. extends UserGuideActivity
 *            2. implement the method canShowGuide
 *            3. invoke showGuide(text, delayMills, targetViewId[, clickViewId])
 * */
public abstract class UserGuideActivity extends BaseActivity {

    public String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageName goes into every key from buildKey, so keys built before this line would contain
        // "null" instead of the screen's class name.
        pageName = getLocalClassName();
    }

    /**
     * A key that was never written reads as false, so every guide starts out not shown.
     */
    public boolean isGuideShown(String key) {
        return SettingsStore.getInstance().getBoolean(key, false);
    }

    public void markShown(String key, boolean visible) {
        SettingsStore.getInstance().setBoolean(key, visible);
    }

    /**
     * Returns the rectangle stored by the layout listener in showGuide, or null if that id has not
     * been measured or its guide has already finished.
     */
    public Rect getRect(int idx) {
        return rects.get(buildKey(idx));
    }

    /**
     * For example, pageName "HomeActivity" and idx 5 give "KEY_USER_GUIDE_HomeActivity_5". The
     * same key is used both for rects and for the persisted flag.
     */
    public String buildKey(int idx) {
        return "KEY_USER_GUIDE_" + pageName + "_" + String.valueOf(idx);
    }

    /**
     * Checked again just before the guide view is added, after the delay, so a subclass can refuse
     * a guide whose state changed in the meantime.
     */
    public abstract boolean canShowGuide();

    /**
     * keep the result of view position info
     */
    private HashMap<String, Rect> rects = new HashMap<>();

    /**
     * record whether a user guide is currently showing
     */
    private AtomicBoolean showing = new AtomicBoolean(false);

    public abstract static class Callback {
        public abstract void onResult(boolean success);
    }

    /**
     * Shows a guide over the first view once it is laid out; when the guide is confirmed,
     * the second view (or the first, if only one is given) gets clicked.
     */
    public boolean showGuide(final String text, final Long delayMills, final Integer...viewIds) {

        // An empty id list passes this check but fails at viewIds[0] below.
        if(viewIds.length > 2) {
            throw new IndexOutOfBoundsException("user guide View params should be 2 for most.");
        }

        final String key = buildKey(viewIds[0]);
        if(isGuideShowing()){
            return true;    // guide already showing in current screen
        }

        final Callback callback = new Callback() {
            @Override
            public void onResult(boolean success) {

                if(isGuideShown(key)) {
                    return;
                }

                if(!success) {
                    return;
                }

                rects.remove(key);
                // showing is cleared before the click so that a guide started by the clicked
                // view's handler is not blocked.
                showing.set(false);

                markShown(key, true);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    findViewById(viewIds.length == 2 ? viewIds[1] : viewIds[0]).callOnClick();
                }else {
                    findViewById(viewIds.length == 2 ? viewIds[1] : viewIds[0]).performClick();
                }
            }
        };

        // An already-shown guide attaches no listener and returns false. The true returned below
        // only means a listener was attached, not that the guide appeared.
        if(isGuideShown(key)) {
            callback.onResult(true);
            return false;
        }

        final View view = findViewById(viewIds[0]);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            Rect r;

            @Override
            public void onGlobalLayout() {

                // remove the listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener first makes the measuring and scheduling run once,
                    // although global layout fires on every layout pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                r = new Rect();
                view.getGlobalVisibleRect(r);

                // Before KitKat both edges move up by the status bar height. From KitKat on, the
                // global rectangle is used as measured.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int statusBarHeight = ViewUtils.getStatusBarHeight();
                    r.top -= statusBarHeight;
                    r.bottom-= statusBarHeight;
                }

                rects.put(key, r);

                postDelayedTask(new ViewUtils.Callback() {
                    @Override
                    public void onConfirm() {

                        // Checked again here because another showGuide call may have shown its
                        // guide during the delay.
                        if(isGuideShowing()){
                            return; // guide already showing in current screen
                        }

                        if(!canShowGuide()){ return; }

                        // The guide is added on top of the activity's content FrameLayout and
                        // filled to its size, and the stored rectangle tells it where the target
                        // is.
                        FrameLayout contentLayout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
                        GuideView guideView = new GuideView(UserGuideActivity.this);
                        guideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        guideView.setUserGuideWatcher(callback);
                        contentLayout.addView(guideView);

                        guideView.setTarget(getRect(viewIds[0]), text);
                        showing.set(true);

                    }
                }, delayMills);
            }
        });

        // Requesting layout makes a layout pass happen, so the listener fires even if the view is
        // already laid out.
        view.requestLayout();
        return true;
    }

    /**
     * @return true if a user guide is currently showing
     */
    private boolean isGuideShowing() {
        if(showing.get()){
            return true;
        }
        return false;
    }
}
