/*
 * A ScrollView that forwards every scroll offset change to one listener, calling super first and
 * passing itself with the new and old offsets.
 */
package com.lorsalix.uslink.widget.scroll;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each change of its scroll offset to one listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, changes are not forwarded; a second setter call replaces the first
        // listener.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }
}
