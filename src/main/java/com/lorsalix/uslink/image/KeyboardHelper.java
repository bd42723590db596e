/*
 * Attaches a layout listener to a view's tree that reports whether the keyboard is shown and its
 * height, and returns that listener so the caller can remove it later.
 */
package com.lorsalix.uslink.image;

import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHelper {

    public static ViewTreeObserver.OnGlobalLayoutListener addKeyboardListener(View view, KeyboardListener listener) {
        LayoutListener lis = new LayoutListener(view, listener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(lis);
        return lis;
    }


    public interface KeyboardListener {
        void onKeyboardChanged(boolean keyboardShown, int keyboardHeight);
    }
}
