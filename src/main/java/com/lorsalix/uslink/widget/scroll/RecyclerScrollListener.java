package com.lorsalix.uslink.widget.scroll;

import android.support.v7.widget.RecyclerView;

/**
 * Tells the direction of a RecyclerView scroll once the distance moved one way exceeds the
 * threshold: down for a positive dy (on toward the end), up for a negative one.
 */
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener implements ScrollCallback {
    private int scrollThreshold;
    private int distance;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A change of direction starts the count again.
        if ((dy > 0) != (distance > 0)) distance = 0;
        distance += dy;
        if (Math.abs(distance) > scrollThreshold) {
            if (distance > 0) {
                onScrollDown();
            } else {
                onScrollUp();
            }
            distance = 0;
        }
    }

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }
}
