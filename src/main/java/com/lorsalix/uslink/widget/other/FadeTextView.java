/*
 * Cross-fades one line of text: two centred TextViews are stacked in a FrameLayout, the first
 * added (drawn beneath) holding the outgoing string and the second the incoming one. setText moves
 * the current string into the outgoing slot and runs a 260 ms animation from 0 to 1. Each frame
 * calls refreshColors, which blends the two views' colours in mirrored directions between the
 * configured text colour and a colour read from the stored theme. The size, style and gravity
 * setters apply to both views at once so the two strings stay aligned.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.image.ThemeDrawables;

public class FadeTextView extends FrameLayout
{
    private TextView oldTextView;
    private TextView newTextView;
    /**
     * Strings pushed to the two views on each frame; newText is always the latest value given to
     * setText.
     */
    private String oldText;
    private String newText;
    /**
     * Null until the first setText; only its animated value is read, never an object property.
     */
    private ObjectAnimator animator;

    private float textSize;
    private int textStyle = Typeface.NORMAL;
    private int textColor;
    /**
     * Colour the text fades from and to, taken from clr08_disabled of the theme whose id is stored
     * under "THEME_ID", with ThemePlain as the fallback.
     */
    private int themeColor;

    public FadeTextView(Context context) {
        super(context);

        animator         = null;
        oldText          = "";
        newText          = "";
        initAttrs(context,null);
    }

    public FadeTextView(Context context, @Nullable AttributeSet attrs){
        super(context, attrs);

        animator         = null;
        oldText          = "";
        newText          = "";
        initAttrs(context,attrs);
    }
    public FadeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        animator         = null;
        oldText          = "";
        newText          = "";
        initAttrs(context,attrs);
    }

    /**
     * Reads the colour (default 0) and size (default 12) from the layout attributes, where attrs
     * may be null. The two children are created and added before size and typeface are applied,
     * and the incoming view is added last so it draws on top.
     */
    private void initAttrs(Context context, AttributeSet attrs){
        TypedArray ta;
        ta = context.obtainStyledAttributes(attrs,R.styleable.UIFadeTextView);
        textColor        = ta.getColor(R.styleable.UIFadeTextView_fadeTextColor,0);
        textSize         = ta.getFloat(R.styleable.UIFadeTextView_fadeTextSize,12.f);
        ta.recycle();

        int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain);
        ta = context.obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        themeColor = ta.getColor(R.styleable.ThemeAttrs_clr08_disabled, 0);
        ta.recycle();

        oldTextView = new TextView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        oldTextView.setLayoutParams(params);
        addView(oldTextView);

        newTextView = new TextView(getContext());
        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        newTextView.setLayoutParams(params);
        addView(newTextView);

        oldTextView.setTextSize(textSize);
        newTextView.setTextSize(textSize);

        oldTextView.setTypeface(null, textStyle);
        newTextView.setTypeface(null, textStyle);

    }

    /**
     * Only the fields change here; the views pick up the new colours on the next animation frame,
     * so a change made while idle shows at the next setText.
     */
    public void setTxtClr(int txtClr){
        textColor=txtClr;
        int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain);
        TypedArray ta = getContext().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        themeColor = ta.getColor(R.styleable.ThemeAttrs_clr08_disabled, 0);
        ta.recycle();
    }

    public void setTextSize(float textSize){
        this.textSize    = textSize;
        oldTextView.setTextSize(textSize);
        newTextView.setTextSize(textSize);
    }

    /**
     * The two blends use swapped arguments, so one view moves towards the text colour while the
     * other moves away; at progress 0.5 both use the same midway mix.
     */
    private void refreshColors(){
        float progress = (Float) animator.getAnimatedValue();
        int newColor = ThemeDrawables.ColorUtil.blendColors(themeColor,textColor,progress);
        int oldColor = ThemeDrawables.ColorUtil.blendColors(textColor,themeColor,progress);

        // Once the fade is complete, the outgoing text is cleared so it no longer sits under the
        // incoming one.
        if(oldText==null || progress==1.f){
            oldText = "";
        }
        oldTextView.setText(oldText);
        oldTextView.setTextColor(oldColor);

        newText = newText==null?"":newText;
        newTextView.setText(newText);
        newTextView.setTextColor(newColor);
    }

    /**
     * text must not be null, since toString is called on it. During a running fade the outgoing
     * string is replaced by the one that was fading in.
     */
    public void setText(CharSequence text){
        oldText = newText;
        newText = text.toString();

        // A fade already under way is restarted from its current value rather than from 0, so a
        // quick second call carries on instead of jumping back; for example, a cancel at 0.6 gives
        // a new animator from 0.6 to 1.
        if(animator==null || !animator.isRunning()){
            animator = ObjectAnimator.ofFloat("","",0.f,1.f);
        }else{
            float value = (Float) animator.getAnimatedValue();
            animator.cancel();
            animator = ObjectAnimator.ofFloat("","",value,1.f);
        }
        animator.setDuration(260);
        // cubic ease-out
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {
                // For v = 0.5: v becomes -0.5, its cube is -0.125, and the result is 0.875, so
                // most of the change happens early.
                v -= 1;
                return v * v * v + 1;
            }
        });

        // Each new animator needs its own listener, because the previous one was cancelled and
        // dropped.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                refreshColors();
            }
        });
        animator.start();
    }

    /**
     * The incoming view only receives newText on an animation frame, so straight after setText
     * this can still return the previous string.
     */
    public CharSequence getText(){
        return newTextView!=null?newTextView.getText():"";
    }

    public void setTypeface(int style){
        textStyle = style;
        oldTextView.setTypeface(null, textStyle);
        newTextView.setTypeface(null, textStyle);
    }

    public void setTxtGravity(int gravity){
        oldTextView.setGravity(gravity);
        newTextView.setGravity(gravity);
    }
}
