package com.lorsalix.uslink.widget.scroll;

/**
 * Told the direction of a scroll: up is back toward the start of the content, down is on toward
 * its end.
 */
public interface ScrollCallback {
    void onScrollUp();

    void onScrollDown();
}
