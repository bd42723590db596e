package com.lorsalix.uslink.widget.scroll;

import android.widget.ScrollView;

/**
 * Tells the direction of an ObservableScrollView scroll once the offset has moved more than the
 * threshold since the last report: down when it grows (on toward the end), up when it shrinks.
 */
public abstract class ScrollViewListener implements ObservableScrollView.OnScrollChangedListener, ScrollCallback {
    private int lastScrollY;
    private int scrollThreshold;

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        if (Math.abs(t - lastScrollY) > scrollThreshold) {
            if (t > lastScrollY) {
                onScrollDown();
            } else {
                onScrollUp();
            }
            lastScrollY = t;
        }
    }

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }
}
