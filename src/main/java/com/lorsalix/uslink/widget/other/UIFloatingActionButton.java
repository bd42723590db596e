/*
 * A FloatingActionButton that hides by sliding down by its own height plus its bottom margin, and
 * shows by sliding back to translation 0. The four public show and hide methods all go through
 * setVisibleInternal, which tracks the wanted state in visible and waits for a pre-draw when the
 * height is still 0. After a hide it arms a single CountDownTimer to show the button again. The
 * attach methods install one private handler per container type; each maps the base scroll
 * listener's up and down hooks to show() and hide(), then calls an optional ScrollCallback, and
 * passes raw events to an optional custom listener.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.widget.scroll.AbsListScrollListener;
import com.lorsalix.uslink.widget.scroll.ObservableScrollView;
import com.lorsalix.uslink.widget.scroll.RecyclerScrollListener;
import com.lorsalix.uslink.widget.scroll.ScrollCallback;
import com.lorsalix.uslink.widget.scroll.ScrollViewListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Floating button that hides on scroll-down and shows on scroll-up, and reappears by itself two
 * seconds after any hide unless setAutoShowAfterHide(false).
 */
public class UIFloatingActionButton extends FloatingActionButton {

    /*################################
     * 常量
     */

    @Retention(RetentionPolicy.SOURCE)
    public @interface FabType {
    }

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MINI = 1;

    private static final int ANIMATION_DURATION_MS = 200;



    /*################################
     * 成员变量
     */

    private boolean visible;

    /**
     * Read from the fab_type attribute when an attribute set is given, otherwise TYPE_NORMAL;
     * getType returns it.
     */
    private int type;
    /**
     * Pixel size from R.dimen.fab_scroll_threshold, copied into each handler when it is attached,
     * so a handler keeps the value it was created with.
     */
    private int scrollThreshold;
    /**
     * At most one pending re-show: each new hide cancels the previous timer before arming another.
     */
    private CountDownTimer hideTimer;

    /**
     * One interpolator instance shared by every animated show and hide.
     */
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();



    /*################################
     * 构造函数
     */

    public UIFloatingActionButton(Context context) {
        // Passes a null attribute set, so init skips readAttributes and the type stays
        // TYPE_NORMAL.
        this(context, null);
    }

    public UIFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UIFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }



    /*################################
     * 成员函数
     */

    private void init(Context context, AttributeSet attrs) {
        visible = true;
        type = TYPE_NORMAL;
        scrollThreshold = getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold);

        if (attrs != null)
            readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray attributes = obtainStyledAttributes(context, attrs, R.styleable.UIFloatingActionButton);
        if (attributes != null) {
            // The finally block recycles the TypedArray even if reading fails.
            try {
                type = attributes.getInt(R.styleable.UIFloatingActionButton_fab_type, TYPE_NORMAL);
            } finally {
                attributes.recycle();
            }
        }
    }

    private TypedArray obtainStyledAttributes(Context context, AttributeSet attrs, int[] attributeSet) {
        return context.obtainStyledAttributes(attrs, attributeSet, 0, 0);
    }

    private int getColorCompat(@ColorRes int res) {
        return getResources().getColor(res);
    }

    private int getMarginBottom() {
        // Falls back to 0 when the parent's layout params carry no margins, so the hidden offset
        // is then just the height.
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    /**
     * 获取UIFloatingActionButton类型
     *
     * @return 返回UIFloatingActionButton类型。可能值为 {@link #TYPE_NORMAL} 或
     *          {@link #TYPE_MINI}.
     */
    public int getType() {
        return type;
    }

    /**
     * 测试这个UIFloatingActionButton是否可见
     *
     * @see #showAnimated(boolean)
     * @see #hideAnimated(boolean)
     */
    public boolean isVisible() {
        // Reports the wanted state, which changes at once even while the slide is running or still
        // waiting for layout.
        return visible;
    }

    /**
     * 以动画方式显示这个 UIFloatingActionButton
     */
    @Override
    public void show() {
        // Overrides the support library's show without calling it, so here showing is done only by
        // translation.
        showAnimated(true);
    }

    /**
     * 以动画方式隐藏这个 UIFloatingActionButton
     */
    @Override
    public void hide() {
        // Likewise hides only by translation; the view's visibility flag is left as it is.
        hideAnimated(true);
    }

    /**
     * 显示 UIFloatingActionButton
     *
     * @param animate 是否以动画方式显示.
     */
    public void showAnimated(boolean animate) {
        setVisibleInternal(true, animate, false);
    }

    /**
     * 隐藏 UIFloatingActionButton
     *
     * @param animate 是否以动画方式隐藏.
     */
    public void hideAnimated(boolean animate) {
        setVisibleInternal(false, animate, false);
    }


    /**
     * Does nothing when the wanted state already matches, unless force is set by the deferred call
     * below. visible is updated before any deferral, so a second identical call made while waiting
     * for layout is ignored.
     */
    private void setVisibleInternal(final boolean show, final boolean animate, boolean force) {
        if (visible != show || force) {
            visible = show;
            final int height = getHeight();
            // With no height yet the slide distance would be 0, so the work is rerun at the next
            // pre-draw, once the view is measured, with force set so it cannot defer again.
            if (height == 0 && !force) {
                final ViewTreeObserver vto = getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                currentVto.removeOnPreDrawListener(this);
                            }
                            // force true gets past the state check, since visible already equals
                            // show, and past the zero-height deferral.
                            setVisibleInternal(show, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }

            int translationY = 0;
            if (show) {
                translationY = 0;
            } else {
                // For example, a 56px tall button with a 16px bottom margin moves 72px down.
                translationY = height + getMarginBottom();
            }

            // The property animator moves from the current translation to the target, so a hide
            // that interrupts a show starts from wherever the button is.
            if (animate) {
                ViewPropertyAnimator.animate(this)
                        .setInterpolator(interpolator)
                        .setDuration(ANIMATION_DURATION_MS)
                        .translationY(translationY);
            } else {
                ViewHelper.setTranslationY(this, translationY);
            }

            // Below Honeycomb clickability follows the shown state, so a hidden button takes no
            // clicks.
            if (!hasHoneycomb())
                setClickable(show);

            // 隐藏后 2 秒自动重新显示 (unless setAutoShowAfterHide(false))
            if (!show && autoShowAfterHide) {
                // Cancelling first stops repeated hides from stacking timers; only the latest
                // hide's two seconds count.
                if (hideTimer != null)
                    hideTimer.cancel();


                // Two seconds in all, with the 500 ms ticks ignored. If the button is shown again
                // before this ends, the final show() finds visible already true and changes
                // nothing.
                hideTimer = new CountDownTimer(2000, 500) {
                    @Override
                    public void onFinish() {
                        // Goes through show(), so the re-show is animated and schedules no further
                        // timer, since show is true.
                        UIFloatingActionButton.this.show();
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };

                hideTimer.start();
            }
        }
    }

    /**
     * The shorter overloads pass null for the callback and for the custom listener.
     */
    public void attachToListView(@NonNull AbsListView listView) {
        attachToListView(listView, null, null);
    }

    public void attachToListView(@NonNull AbsListView listView, ScrollCallback scrollCallback) {
        attachToListView(listView, scrollCallback, null);
    }

    public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, null, null);
    }

    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, ScrollCallback scrollCallback) {
        attachToRecyclerView(recyclerView, scrollCallback, null);
    }

    /**
     * 为一个 ScrollView 增加监听器.
     *
     * @param observableScrollView 必须不为 {@code null}.
     */
    public void attachToScrollView(@NonNull ObservableScrollView observableScrollView) {
        attachToScrollView(observableScrollView, null, null);
    }

    public void attachToScrollView(@NonNull ObservableScrollView observableScrollView, ScrollCallback scrollCallback) {
        attachToScrollView(observableScrollView, scrollCallback, null);
    }

    /**
     * 监听 ListView 的滚动.如果设置了ScrollCallback,将会每次在滚动手势时候进行一次调用。
     *
     * @param listView 必须不为 {@code null}.
     * @param scrollCallback 将被触发的滚动监听器.可能为 {@code null}.
     * @param customOnScrollListener 当接受到一个滚动事件时候使用的 OnScrollListener .可能为 {@code null}.
     */
    public void attachToListView(@NonNull AbsListView listView, ScrollCallback scrollCallback, AbsListView.OnScrollListener customOnScrollListener) {
        // Each attach replaces the list's single OnScrollListener, so a custom listener is taken
        // here and chained inside the handler instead. Only this handler also receives the list
        // view itself.
        AbsListScrollHandler absListScrollHandler = new AbsListScrollHandler();
        absListScrollHandler.setCallback(scrollCallback);
        absListScrollHandler.setScrollListener(customOnScrollListener);
        absListScrollHandler.setListView(listView);
        absListScrollHandler.setScrollThreshold(scrollThreshold);
        listView.setOnScrollListener(absListScrollHandler);
    }

    /**
     * 监听RecyclerView的滚动.如果设置了ScrollCallback,将会每次在滚动手势时候进行一次调用。
     *
     * @param recyclerView       必须不为 {@code null}.
     * @param scrollCallback     将被触发的滚动监听器.可能为 {@code null}.
     * @param customOnScrollListener 当接受到一个滚动事件时候使用的 OnScrollListener .可能为 {@code null}.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, ScrollCallback scrollCallback, RecyclerView.OnScrollListener customOnScrollListener) {
        // setOnScrollListener replaces a listener set the same way before; a custom listener
        // passed in still gets every event through the handler.
        RecyclerScrollHandler recyclerScrollHandler = new RecyclerScrollHandler();
        recyclerScrollHandler.setCallback(scrollCallback);
        recyclerScrollHandler.setScrollListener(customOnScrollListener);
        recyclerScrollHandler.setScrollThreshold(scrollThreshold);
        recyclerView.setOnScrollListener(recyclerScrollHandler);
    }

    /**
     * 监听 ScrollView 的滚动事件。如果设置了 ScrollCallback 则每次都会被调用。
     *
     * @param observableScrollView 必须不为 {@code null}.
     * @param scrollCallback       将被触发的滚动监听器.可能为 {@code null}.
     * @param customOnScrollListener 当接受到一个滚动事件时候使用的 OnScrollListener .可能为 {@code null}.
     */
    public void attachToScrollView(@NonNull ObservableScrollView observableScrollView, ScrollCallback scrollCallback, ObservableScrollView.OnScrollChangedListener customOnScrollListener) {
        // Installs the handler with setOnScrollChangedListener; a custom listener is reached only
        // through the handler.
        ScrollViewHandler scrollViewHandler = new ScrollViewHandler();
        scrollViewHandler.setCallback(scrollCallback);
        scrollViewHandler.setScrollListener(customOnScrollListener);
        scrollViewHandler.setScrollThreshold(scrollThreshold);
        observableScrollView.setOnScrollChangedListener(scrollViewHandler);
    }



    private boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    private boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    private boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.9f;
        return Color.HSVToColor(hsv);
    }

    private static int lighten(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 1.1f;
        return Color.HSVToColor(hsv);
    }



    /**
     * Maps the base list listener's direction hooks to show() and hide(), then to the optional
     * callback; raw onScroll and state events reach the custom listener before the base class
     * handles them.
     */
    private class AbsListScrollHandler extends AbsListScrollListener {

        private ScrollCallback scrollCallback;
        private AbsListView.OnScrollListener scrollListener;

        private void setCallback(ScrollCallback scrollCallback) {
            this.scrollCallback = scrollCallback;
        }

        public void setScrollListener(AbsListView.OnScrollListener scrollListener) {
            this.scrollListener = scrollListener;
        }

        @Override
        public void onScrollUp() {
            // show() runs before the callback, so visible is already true when the callback is
            // called.
            UIFloatingActionButton.this.show();
            if (scrollCallback != null)
                scrollCallback.onScrollUp();
        }

        @Override
        public void onScrollDown() {
            UIFloatingActionButton.this.hide();
            if (scrollCallback != null)
                scrollCallback.onScrollDown();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The custom listener sees each event before the base class does.
            if (scrollListener != null)
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollListener != null)
                scrollListener.onScrollStateChanged(view, scrollState);
            super.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * The same mapping for RecyclerView: show() or hide() first, then the optional callback;
     * onScrolled and state changes reach the custom listener ahead of super.
     */
    private class RecyclerScrollHandler extends RecyclerScrollListener {

        private ScrollCallback scrollCallback;
        private RecyclerView.OnScrollListener scrollListener;

        private void setCallback(ScrollCallback scrollCallback) {
            this.scrollCallback = scrollCallback;
        }

        public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
            this.scrollListener = scrollListener;
        }

        @Override
        public void onScrollUp() {
            UIFloatingActionButton.this.show();
            if (scrollCallback != null)
                scrollCallback.onScrollUp();
        }

        @Override
        public void onScrollDown() {
            UIFloatingActionButton.this.hide();
            if (scrollCallback != null)
                scrollCallback.onScrollDown();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (scrollListener != null)
                scrollListener.onScrolled(recyclerView, dx, dy);
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (scrollListener != null)
                scrollListener.onScrollStateChanged(recyclerView, newState);
            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * The same mapping for ObservableScrollView, with onScrollChanged passed to the custom
     * listener before super.
     */
    private class ScrollViewHandler extends ScrollViewListener {

        private ScrollCallback scrollCallback;
        private ObservableScrollView.OnScrollChangedListener scrollListener;

        private void setCallback(ScrollCallback scrollCallback) {
            this.scrollCallback = scrollCallback;
        }

        public void setScrollListener(ObservableScrollView.OnScrollChangedListener scrollListener) {
            this.scrollListener = scrollListener;
        }

        @Override
        public void onScrollUp() {
            UIFloatingActionButton.this.show();
            if (scrollCallback != null)
                scrollCallback.onScrollUp();
        }

        @Override
        public void onScrollDown() {
            UIFloatingActionButton.this.hide();
            if (scrollCallback != null)
                scrollCallback.onScrollDown();
        }

        @Override
        public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {
            if (scrollListener != null)
                scrollListener.onScrollChanged(scrollView, x, y, oldX, oldY);
            super.onScrollChanged(scrollView, x, y, oldX, oldY);
        }
    }

    /*################################
     * 设置
     */
    private boolean autoShowAfterHide = true;

    /**
     * Affects only later hides; a timer already running when this is turned off still shows the
     * button when it ends.
     */
    public void setAutoShowAfterHide( boolean autoShow ) {
        autoShowAfterHide = autoShow;
    }

}
