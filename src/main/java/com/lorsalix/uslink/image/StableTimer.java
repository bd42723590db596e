/*
 * CountDownTimer that delivers a deferred keyboard report for a LayoutListener. On each tick it
 * becomes the only entry in the listener's pendingTimers and cancels those before it; when it
 * finishes it reports the listener's current keyboardShown together with the height captured when
 * it was created.
 */
package com.lorsalix.uslink.image;

import android.os.CountDownTimer;

class StableTimer extends CountDownTimer {
    final LayoutListener layoutListener;
    /**
     * Height gap measured when the timer was made; it is not measured again at finish.
     */
    final int keyboardHeight;

    StableTimer(LayoutListener layoutListener, long millisInFuture, long countDownInterval, int keyboardHeight) {
        super(millisInFuture, countDownInterval);
        this.layoutListener = layoutListener;
        this.keyboardHeight = keyboardHeight;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Cancel earlier timers so only the latest one reports
        for (CountDownTimer timer : layoutListener.pendingTimers) {
            timer.cancel();
        }
        layoutListener.pendingTimers.clear();
        layoutListener.pendingTimers.add(this);
    }

    @Override
    public void onFinish() {
        // keyboardShown is read at finish time, so a show that arrived in the meantime is reported
        // as shown, with this older height.
        if (layoutListener.listener != null)
            layoutListener.listener.onKeyboardChanged(layoutListener.keyboardShown, keyboardHeight);
    }
}
