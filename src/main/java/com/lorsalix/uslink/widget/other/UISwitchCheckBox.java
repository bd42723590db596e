/*
 * A check box drawn as a sliding switch. After the first layout it sizes a round thumb from the
 * view height and builds a background whose track and fill colours are blended by progress; only
 * then does it install its check-change listener. Each change animates progress from its current
 * value to 0 or 1 over 180 ms, moving the thumb and rebuilding the background on every frame, and
 * calls every OnToggleListener at once. onDraw paints just the thumb circle over the background,
 * without calling super.onDraw.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.ThemeDrawables;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

 public class UISwitchCheckBox extends AppCompatCheckBox {
    public interface OnToggleListener {
         void onToggle(boolean checked);
     }

     /**
      * Gap kept between the thumb and the view's edges, read from the application instance when
      * the class loads.
      */
     private static final int thumbInsetPx = ViewUtils.dpToPx(MainApp.getInstance(), 1); // 1dp

     private float thumbRadius;
     private float thumbCenterX;
     /**
      * 0 when unchecked, 1 when checked, and in between during a slide; the thumb position and
      * every blended colour follow it.
      */
     private float progress = 0;
     private ArrayList<OnToggleListener> listeners = new ArrayList<>();
     private ReentrantLock lock = new ReentrantLock();
     private float travelDistance;
     private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
     private ObjectAnimator toggleAnim;

     private int trackUncheckedColor = ThemeDrawables.ColorUtil.getPrimaryColor();
     private int trackCheckedColor = ThemeDrawables.ColorUtil.getTintColorDark();
     private int bgUncheckedColor = ThemeDrawables.ColorUtil.getPrimaryColor();
     private int bgCheckedColor = ThemeDrawables.ColorUtil.getDisabledColor();
     private int thumbCheckedColor = ThemeDrawables.ColorUtil.getNormalColor();
     private int thumbUncheckedColor = ThemeDrawables.ColorUtil.getTintColorDark();

     public UISwitchCheckBox(Context context) {
        super(context);
         setupListeners();
     }

     public UISwitchCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
         setupListeners();
     }

     public UISwitchCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
         setupListeners();
     }

     private void setupListeners() {
         getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                     getViewTreeObserver().removeOnGlobalLayoutListener(this);
                 } else {
                     getViewTreeObserver().removeGlobalOnLayoutListener(this);
                 }
                 // switch layout
                 final int viewW = getWidth();
                 final int viewH = getHeight();
                 // For a 60 by 30 view with a 1px inset the radius is 14, and travelDistance is 60
                 // - 2 - 28 = 30.
                 thumbRadius = (viewH - thumbInsetPx * 2) / 2.0f;
                 thumbCenterX = thumbRadius + thumbRadius;
                 travelDistance = viewW - thumbInsetPx * 2 - thumbRadius * 2;

                 lock.lock();
                 // Snaps to the end that matches the current state, with no animation; in the
                 // example the thumb centre is 15 when unchecked and 45 when checked.
                 if (isChecked()) {
                     progress = 1;
                     thumbCenterX = viewW - thumbInsetPx - thumbRadius;
                 } else {
                     progress = 0;
                     thumbCenterX = thumbInsetPx + thumbRadius;
                 }

                 setBg(viewH);
                 invalidate();
                 lock.unlock();

                 // Installed only after layout, so checked changes made before then move nothing
                 // and notify no one.
                 setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     @Override
                     public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                         ObjectAnimator _anim;

                         // Starting from the current progress lets a toggle made mid-slide reverse
                         // from where the thumb is, not from the far end.
                         if (isChecked) {
                             _anim = ObjectAnimator.ofFloat("", "", progress, 1);
                         } else {
                             _anim = ObjectAnimator.ofFloat("", "", progress, 0);
                         }

                         _anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                             @Override
                             public void onAnimationUpdate(ValueAnimator animation) {
                                 lock.lock();
                                 progress = (Float) animation.getAnimatedValue();
                                 setBg(viewH);
                                 // The same formula as the snapped ends: progress 0 gives 15 and
                                 // progress 1 gives 45 in the example above.
                                 thumbCenterX = travelDistance * progress + thumbInsetPx + thumbRadius;
                                 invalidate();
                                 lock.unlock();
                             }
                         });
                         _anim.setDuration(180);
                         _anim.setInterpolator(new LinearInterpolator());
                         // A slide still running is stopped, so only the new one moves the thumb.
                         if (toggleAnim != null) toggleAnim.cancel();
                         toggleAnim = _anim;
                         _anim.start();
                         // Listeners hear the new state at once, before the slide finishes.
                         notifyListeners(isChecked);
                     }
                 });
             }
         });
     }

     /**
      * The last two arguments are the track and background colours blended by progress; the one
      * before them is half the height, 15 for a 30px tall view.
      */
     private void setBg(int viewH) {
         int bgColor = ThemeDrawables.ColorUtil.blendColors(bgCheckedColor, bgUncheckedColor, progress);
         int trackColor = ThemeDrawables.ColorUtil.blendColors(trackCheckedColor, trackUncheckedColor,  progress);
         UISwitchCheckBox.this.setBackgroundDrawable(ThemeDrawables.createSolidDrawable(ThemeDrawables.strokeWidth, viewH/2.0f, trackColor, bgColor));
     }

     @Override
     protected void onDraw(Canvas canvas) {
         // Only the thumb is drawn here. View.draw paints the background drawable before onDraw,
         // and since super.onDraw is not called, the check box's own mark and text are not drawn.
         int color = ThemeDrawables.ColorUtil.blendColors(thumbUncheckedColor, thumbCheckedColor, progress);
         paint.setColor(color);
         canvas.drawCircle(thumbCenterX,  getHeight() / 2.0f, thumbRadius, paint);
     }


        // listeners
     public  void addListener(OnToggleListener listener) {
         // A listener of the same class replaces the earlier one, so a list row that adds its
         // listener on every bind is told once per toggle, with its latest binding.
         for (int i = listeners.size() - 1; i >= 0; i--)
             if (listeners.get(i).getClass() == listener.getClass()) listeners.remove(i);
         listeners.add(listener);
     }

     /**
      * Calls each listener in the order added, all with the same new state.
      */
     private void notifyListeners(boolean state) {
         for (OnToggleListener listener : listeners) {
             listener.onToggle(state);
         }
     }
 }
