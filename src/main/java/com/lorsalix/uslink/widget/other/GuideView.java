/*
 * Draws a guide overlay: a dark layer with a circular hole over a target rectangle, a ring around
 * the hole, a line of guide text on one side of the circle, and a curved line from the circle to
 * the text. setTarget must supply the rectangle before the first draw. Drawing also adds a pulsing
 * grey circle as a sibling in the parent FrameLayout. A touch listener records where a press
 * starts and ends; a click fades the overlay out, removes it and the pulse, and reports true to
 * the watcher, but only when both points lie inside the circle.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.base.UserGuideActivity;

import java.util.Random;

public class GuideView extends FrameLayout
{
    /**
     * Pixels added to half the target's diagonal, so the hole clears the target's corners.
     */
    private static final int RADIUS_PADDING = 16;
    private static final int MIN_RADIUS = ViewUtils.dpToPx(MainApp.getInstance(), 24);

    private String guideText;
    private Rect targetRect;
    private UserGuideActivity.Callback guideWatcher;
    /**
     * Radius in pixels shared by the hole, the ring, the hit test and the pulse size.
     */
    private int radius;

    private Rect textRect;
    private Paint paint;
    /**
     * Repeating pulse animator; it is cancelled when replaced and when the view is detached.
     */
    private ObjectAnimator animator;
    /**
     * Reused on every draw instead of being allocated inside onDraw.
     */
    private Path clipPath, linePath;
    /**
     * Control points and end point of the cubic curve, picked at random on the first draw and then
     * kept so the curve stays put across redraws.
     */
    private float [] linePoints;
    private Random random;

    public GuideView(Context context) {
        super(context);
        initView();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        setWillNotDraw(false);
        this.paint                  = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.clipPath               = new Path();
        this.linePath               = new Path();
        this.textRect               = new Rect();
        this.random                 = new Random();

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setAlpha(0.9f);

        // Shared by the touch and click listeners; they hold raw screen positions, so targetRect
        // is expected in those same coordinates.
        final PointF upPoint = new PointF();
        final PointF downPoint = new PointF();

        // before KitKat the raw Y includes the status bar
        setOnTouchListener(new OnTouchListener() {
            final int statusBarHeight = ViewUtils.getStatusBarHeight();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
                        upPoint.set(event.getRawX(),event.getRawY() - statusBarHeight);
                    else
                        upPoint.set(event.getRawX(),event.getRawY());
                }
                else if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
                        downPoint.set(event.getRawX(),event.getRawY() - statusBarHeight);
                    else
                        downPoint.set(event.getRawX(),event.getRawY());
                }
                // Returning false leaves the event unconsumed, so the view still handles it and
                // the click listener fires.
                return false;
            }
        });


        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the press and the release must fall inside the circle; a press that starts
                // or ends outside is ignored.
                if(isInsideTarget(downPoint)==false) return;
                if(isInsideTarget(upPoint)==false) return;
                ObjectAnimator animator = ObjectAnimator.ofFloat(GuideView.this,"alpha",1.f,0.f);
                animator.setDuration(200);

                animator.addListener(new Animator.AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The pulsing circle is a sibling in the parent, so it has to be removed
                        // separately from this view. Both go once the fade has run.
                        View view = ((ViewGroup)getParent()).findViewById(R.id.guideAnimateV);
                        if(view!=null)
                            ((ViewGroup)getParent()).removeView(view);

                        ((ViewGroup)getParent()).removeView(GuideView.this);
                        // guideWatcher must already be set by this point; it is told true only
                        // after both views are gone.
                        guideWatcher.onResult(true);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                animator.start();
            }
        });
    }

    private boolean isInsideTarget(PointF point){
        // Euclidean distance from the circle centre, truncated and compared strictly; for example,
        // centre (100,100) and point (130,140) give 50, which is inside a radius of 74.
        double distance = Math.pow((Math.pow(targetRect.centerX()-point.x,2)+Math.pow(targetRect.centerY()-point.y,2)),0.5);
        return (int)distance < radius;
    }

    public void setTarget(Rect target,String guideText){
        if(target==null) return;
        targetRect = target;
        this.guideText = guideText;
        // The int cast applies before the division: a 100x60 target has a diagonal of about 116.6,
        // which becomes 116, then 58, plus 16 gives 74, and MIN_RADIUS is then a floor.
        radius = (int)Math.pow((Math.pow(targetRect.width(),2)+Math.pow(targetRect.height(),2)),0.5)/2 + RADIUS_PADDING;
        radius = Math.max(radius,MIN_RADIUS);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
            setLayerType(View.LAYER_TYPE_SOFTWARE,paint);

        {
            clipPath.addCircle(targetRect.centerX(), targetRect.centerY(), radius, Path.Direction.CCW);
            canvas.save();
            // The clip is everything but the circle, leaving a hole over the target (DIFFERENCE
            // gives what XOR gave over the full canvas and is allowed on every API level).
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.DKGRAY);
            canvas.restore();
        }

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(Color.DKGRAY);
            // The ring is stroked at the same radius as the hole, outlining its edge.
            canvas.drawCircle(targetRect.centerX(),targetRect.centerY(), radius, paint);
        }

        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);
            paint.setTextSize(ViewUtils.dpToPx(getContext(),18));
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();


            // When the circle's lower edge lies above mid-height, the text goes in the area below
            // the circle; otherwise it fills the area above the target's top.
            if(targetRect.top + radius*2 < getHeight()/2){
                textRect.set(0,targetRect.centerY() + radius,getWidth(),getHeight());
                linePath.moveTo(targetRect.centerX(),targetRect.centerY() + radius*1.1f);
                if(linePoints==null){
                    linePoints = new float[6];

                    // x lands between 20% of the width and the full width; a width of 1000 gives
                    // 200 + nextInt(800), so 200 to 999.
                    linePoints[0] = getWidth()*0.2f + random.nextInt((int)(getWidth() - getWidth()*0.2f));
                    // The control y lies 25% to 50% of the text area's height below the circle's
                    // lower edge, which keeps the curve bending towards the text.
                    linePoints[1] = targetRect.top + radius*2 + textRect.height()*0.25f + random.nextInt((int)(textRect.height()*0.25f));

                    linePoints[2] = getWidth()*0.2f + random.nextInt((int)(getWidth() - getWidth()*0.2f));
                    linePoints[3] = targetRect.top + radius*2 + textRect.height()*0.25f + random.nextInt((int)(textRect.height()*0.25f));

                    linePoints[4] = getWidth()/2;
                    // The curve ends at the horizontal centre, above the text's vertical centre by
                    // the font's full height.
                    linePoints[5] = textRect.centerY() - fontMetrics.bottom + fontMetrics.top;
                }
            }
            else{
                textRect.set(0,0,getWidth(),targetRect.top);
                linePath.moveTo(targetRect.centerX(),targetRect.centerY() - radius*1.1f);
                if(linePoints==null){
                    linePoints = new float[6];
                    linePoints[0] = getWidth()*0.2f + random.nextInt((int)(getWidth() - getWidth()*0.2f));
                    // Mirror of the case below: control y lies up to 25% of the text area's height
                    // above the target's top.
                    linePoints[1] = targetRect.top - textRect.height()*0.25f + random.nextInt((int)(textRect.height()*0.25f));

                    linePoints[2] = getWidth()*0.2f + random.nextInt((int)(getWidth() - getWidth()*0.2f));
                    linePoints[3] = targetRect.top - textRect.height()*0.25f + random.nextInt((int)(textRect.height()*0.25f));

                    linePoints[4] = getWidth()/2;
                    linePoints[5] = textRect.centerY() + (fontMetrics.bottom - fontMetrics.top)/2;

                }
            }
            // Centres the glyphs vertically in textRect; for a rect from 0 to 400 with font top
            // -50 and bottom 13, the baseline is (400 + 50 - 13) / 2 = 218.
            int baseline = (textRect.top + textRect.bottom - fontMetrics.top - fontMetrics.bottom) / 2;
            canvas.drawText(guideText, textRect.centerX(), baseline, paint);

            linePath.cubicTo(linePoints[0],linePoints[1],linePoints[2],linePoints[3],linePoints[4],linePoints[5]);
            paint.setStrokeWidth(ViewUtils.dpToPx(getContext(),1.5f));
            canvas.drawPath(linePath,paint);

            // Runs on every draw but returns early once the pulse view exists in the parent.
            showGuideAnimation();
        }
    }

    public void setUserGuideWatcher(UserGuideActivity.Callback guideWatcher){
        this.guideWatcher = guideWatcher;
    }
    private void showGuideAnimation(){
        if(((ViewGroup)getParent()).findViewById(R.id.guideAnimateV) != null) return;
        final View view = new View(getContext());
        // The pulse is slightly smaller than the hole; a radius of 74 gives space 65 and a 130 px
        // square centred on the target.
        int space = (int)(radius*0.89f);
        view.setAlpha(0.7f);
        view.setId(R.id.guideAnimateV);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(space*2,space*2);
        params.leftMargin   = targetRect.centerX() - space;
        params.topMargin    = targetRect.centerY() - space;
        params.rightMargin  = targetRect.centerX() + space;
        params.bottomMargin = targetRect.centerY() + space;
        view.setLayoutParams(params);
        view.setBackgroundDrawable(ThemeDrawables.createSolidDrawable(0,space,0,Color.LTGRAY));
        ((FrameLayout) getParent()).addView(view);

        if(animator!=null){
            animator.cancel();
            animator = null;
        }
        // The animated value is used directly as the pulse's scale, so it grows from 55% to full
        // size and back every 750 ms, without end.
        animator = ObjectAnimator.ofFloat(this,"", 0.55f, 1.f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames can arrive after the pulse view has been removed by the click, so each
                // lookup is checked before scaling.
                if(targetRect==null) return;
                View view = ((ViewGroup)getParent()).findViewById(R.id.guideAnimateV);
                if(view==null) return;
                view.setScaleX((float)animation.getAnimatedValue());
                view.setScaleY((float)animation.getAnimatedValue());
            }
        });
        animator.setDuration(750);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless pulse so it does not keep running after the view leaves the window.
        if(animator==null) return;
        animator.cancel();
        animator = null;
    }
}
