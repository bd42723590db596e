package com.lorsalix.uslink.common.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Common base of every screen: the "press back again to exit" tip, showing the soft keyboard and
 * an overridable refresh hook.
 */
public abstract class BaseActivity extends AppCompatActivity implements ToastHost {
    /**
     * Two presses of back within this time leave the screen.
     */
    private static final long EXIT_INTERVAL = 2000L;

    private int exitTipsResId;
    private long lastBackTime;

    /**
     * Sets the message shown on the first press of back; 0 turns the tip off.
     */
    public void setExitTips(int stringResId) {
        exitTipsResId = stringResId;
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (exitTipsResId != 0 && now - lastBackTime > EXIT_INTERVAL) {
            lastBackTime = now;
            showToast(getString(exitTipsResId));
            return;
        }
        super.onBackPressed();
    }

    public void showKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Reloads what the screen shows; screens override it as needed.
     */
    public void refresh() {
    }
}
