package com.lorsalix.uslink.widget.scroll;

import android.view.View;
import android.widget.AbsListView;

/**
 * Tells the direction of a ListView/GridView scroll: down when the content moves on toward its
 * end (a later first row, or the top row moving up by more than the threshold), up when it moves
 * back.
 */
public abstract class AbsListScrollListener implements AbsListView.OnScrollListener, ScrollCallback {
    private int lastScrollY;
    private int previousFirstVisibleItem;
    private AbsListView listView;
    private int scrollThreshold;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) return;
        if (firstVisibleItem == previousFirstVisibleItem) {
            int newScrollY = getTopItemScrollY();
            if (Math.abs(lastScrollY - newScrollY) > scrollThreshold) {
                if (lastScrollY > newScrollY) {
                    onScrollDown();
                } else {
                    onScrollUp();
                }
                lastScrollY = newScrollY;
            }
        } else {
            if (firstVisibleItem > previousFirstVisibleItem) {
                onScrollDown();
            } else {
                onScrollUp();
            }
            lastScrollY = getTopItemScrollY();
            previousFirstVisibleItem = firstVisibleItem;
        }
    }

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    private int getTopItemScrollY() {
        if (listView == null || listView.getChildCount() == 0) return 0;
        View topChild = listView.getChildAt(0);
        return topChild.getTop();
    }
}
