/*
 * Global layout callback that judges the soft keyboard by the gap between the root view's height
 * and the bottom of the visible window frame. A shown keyboard is reported at once, while a hidden
 * state is reported through a 100 ms StableTimer.
 */
package com.lorsalix.uslink.image;

import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View view;
    final KeyboardHelper.KeyboardListener listener;
    /**
     * Latest judged state, read by StableTimer when it finishes.
     */
    boolean keyboardShown;
    /**
     * Timers waiting to report; StableTimer keeps this to its newest entry.
     */
    List<CountDownTimer> pendingTimers;

    LayoutListener(View view, KeyboardHelper.KeyboardListener listener) {
        this.view = view;
        this.listener = listener;
        this.pendingTimers = new ArrayList<>();
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int rootviewHeight = view.getRootView().getHeight();
        // For example, a root of 1920 with a frame bottom of 1000 gives 920, which is more than
        // 640, so the keyboard is shown with height 920; a bottom of 1800 gives 120, so it is
        // hidden.
        int heightDiff = rootviewHeight - rect.bottom;
        // The keyboard counts as shown when it covers more than a third of the root view
        keyboardShown = heightDiff > rootviewHeight / 3;
        if (keyboardShown) {
            listener.onKeyboardChanged(true, heightDiff);
        } else {
            StableTimer timer = new StableTimer(this, 100, 100, heightDiff);
            timer.start();
        }
    }
}
