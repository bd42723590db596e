/*
 * A RelativeLayout that draws its own spinner: an endlessly repeating 3.5 s animator drives a
 * rotation from 0 to 720 and a sweep that grows and shrinks. onDraw paints a filled disc and then
 * either the rotating arc or, in NONE_FOUND mode, a full ring. setMode also swaps the text of the
 * R.id.text1 child, whose height is left clear when the circle's size is worked out on an early
 * draw.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.ThemeDrawables;

public class UISearchLoadingView extends RelativeLayout {
    private float rotation;
    private float sweepAngle = 0;
    /**
     * Package-visible; onFinishInflate sets it to null only so that setMode does not return early.
     */
    LoadingState mode = LoadingState.LOADING;
    private Paint paint;
    private ObjectAnimator animator;

    public enum LoadingState {
        LOADING, // 正在加载的动画
        NONE_FOUND
    }

    public UISearchLoadingView(Context context) {
        super(context);
        init();
    }

    public UISearchLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UISearchLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setWillNotDraw(false); // ViewGroup 默认不调用 onDraw，需要显式打开才能绘制自定义内容
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeDrawables.ColorUtil.getPrimaryColor());

        // 旋转角度在 0~720 之间循环，同时弧长先增后减
        animator = ObjectAnimator.ofFloat(this, "", 0, 720);
        animator.setDuration(3500);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // The sweep rises then falls. For example, a fraction of 0.25 and of 0.75 both give
                // 180, and both branches give 360 at 0.5.
                rotation = (Float) animation.getAnimatedValue();
                if (animation.getAnimatedFraction() < 0.5f) {
                    sweepAngle = 720 * animation.getAnimatedFraction();
                } else {
                    sweepAngle = 720 * (1 - animation.getAnimatedFraction());
                }
                invalidate();
            }
        });
        animator.start();

    }

    // The endless spin stops while the view is out of a window, so it no longer holds the view.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init has already started the animator, so the first attach does nothing here; only an
        // attach after a detach's cancel starts it again.
        if (!animator.isStarted())
            animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.cancel();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cleared first so that setMode writes the loading label, which starts as the layout's.
        mode = null;
        setMode(LoadingState.LOADING);
    }

    public LoadingState getMode() {
        return mode;
    }

    public void setMode(LoadingState mode) {
        // An unchanged mode returns before touching the label or redrawing. The method needs the
        // R.id.text1 child, so it must not run before inflation.
        if (this.mode == mode)
            return;
        this.mode = mode;

        if (mode == LoadingState.LOADING) {
            TextView tv = (TextView) findViewById(R.id.text1);
            tv.setText("正在搜索");
        } else {
            TextView tv = (TextView) findViewById(R.id.text1);
            tv.setText("没有找到资源");
        }
        invalidate();
    }

    /**
     * Recomputed on each draw while any of viewWidth, viewHeight or radius is 0, then kept.
     */
    int viewWidth;
    int viewHeight;
    float radius;
    /**
     * Field initialisers run after the superclass constructor, so getContext() is already set;
     * this is 4dp in pixels.
     */
    int strokeWidth = ViewUtils.dpToPx(getContext(), 4);
    /**
     * Built on the first draw and reused by every later draw.
     */
    RectF arcRect = null;
    @Override
    protected void onDraw(Canvas canvas) { // 重绘时执行，需要重绘时调用 invalidate
        super.onDraw(canvas);
        if (viewWidth == 0 || viewHeight == 0 || radius == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // Width 400, height 500, label 60 and stroke 12 give
            // min(400,440)/2-24 = 176, so the rect spans 376px.
            radius = Math.min(viewWidth, viewHeight - (findViewById(R.id.text1)).getHeight()) / 2.0f - 2 * strokeWidth;
        }
        if (arcRect == null) {

            arcRect = new RectF(viewWidth / 2.0f - radius - strokeWidth, viewHeight / 2.0f - radius - strokeWidth,
                    viewWidth / 2.0f + radius + strokeWidth, viewHeight / 2.0f + radius + strokeWidth);
            // 要照顾到左右上下的粗细，不然就显示不全
        }

        // save and restore keep the rotation below from outlasting this frame.
        canvas.save();
        paint.setColor(0x08000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(arcRect.centerX(), arcRect.centerY(), arcRect.width() / 2, paint);

        // The paint is shared, so its colour, style and width are set again after the fill on
        // every frame.
        paint.setColor(ThemeDrawables.ColorUtil.getPrimaryColor());

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        if (mode == LoadingState.LOADING) {
            canvas.rotate(rotation, arcRect.centerX(), arcRect.centerY());
            // In the first half the arc starts at 0 and grows; in the second it ends at 720 and
            // shrinks from its start. At rotation 540 with sweep 180 it spans 540 to 720 before
            // the canvas is turned.
            if (rotation < 360) {
                canvas.drawArc(arcRect, 0, sweepAngle, false, paint);
            } else {
                canvas.drawArc(arcRect, 720 - sweepAngle, sweepAngle, false, paint);
            }

        } else {
            // NONE_FOUND draws a still, complete ring; no rotation is applied.
            canvas.drawCircle(arcRect.centerX(), arcRect.centerY(), arcRect.width() / 2, paint);
        }
        canvas.restore();
    }
}
