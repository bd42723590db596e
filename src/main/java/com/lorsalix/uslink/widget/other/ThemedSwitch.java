/*
 * A check box whose background is rebuilt by ThemeDrawables.createBorderedDrawable on every frame
 * of a 180 ms linear animation after each checked change, and once more after the first layout.
 * Its two colours come from the theme whose id SettingsStore holds under THEME_ID. On each change,
 * the TaggedListeners whose tag is the very object held in the public tag field are called, and
 * that field is then reset to null.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.image.ThemeDrawables;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ThemedSwitch extends AppCompatCheckBox {
    /**
     * Callback keyed by an identity tag: notifyListeners compares tags with ==, not equals, so
     * only the same object matches.
     */
    public static abstract class TaggedListener {
        Object tag;

        public TaggedListener(Object tag) {
            super();
            this.tag = tag;
        }

        public abstract void onChecked(boolean state);
    }

    /**
     * Matched by identity against each TaggedListener's tag on the next checked change; after any
     * match it is reset to null, so later changes reach only listeners built with a null tag.
     */
    public Object tag = null;
    private ArrayList<TaggedListener> listeners = new ArrayList<>();
    private ReentrantLock lock = new ReentrantLock();
    private int colorChecked;
    private int colorUnchecked;


    public ThemedSwitch(Context context) {
        super(context);
        setup();
    }

    public ThemedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ThemedSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        // get colors
        int themeResId = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain);
        // Reads both colours from the stored theme, or from R.style.ThemePlain when THEME_ID is
        // unset; an attribute the theme lacks yields 0.
        TypedArray typedArray = getContext().obtainStyledAttributes(themeResId, R.styleable.ThemeAttrs);
        colorChecked = typedArray.getColor(R.styleable.ThemeAttrs_clr13_primary,
                0);
        colorUnchecked = typedArray.getColor(R.styleable.ThemeAttrs_clr00_normal,
                0);
        typedArray.recycle();
        // setup listeners
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Only the animated value is used: it runs from 0 to 1, and each update hands it
                // to applyColors as progress, which by then sees the new isChecked().
                ObjectAnimator _anim = ObjectAnimator.ofFloat("", "", 0, 1);
                _anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        lock.lock();
                        float progress = (Float) animation.getAnimatedValue();
                        applyColors(colorChecked, colorUnchecked, progress);
                        lock.unlock();
                    }
                });
                _anim.setDuration(180);
                _anim.setInterpolator(new LinearInterpolator());
                _anim.start();
                // Listeners are told at once, while the animation is only starting, using the tag
                // held at this moment.
                notifyListeners(isChecked, tag);
            }
        });
        // Before the first layout the width and height are 0, so the full-progress background is
        // drawn once the size is known; the listener removes itself so this happens only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                applyColors(colorChecked, colorUnchecked, 1);
            }
        });
    }

    /**
     * Also stores the colours it is given, so later animations use them. For a 48 by 40 view the
     * last argument is 24, half the larger side; the colour order passed depends on isChecked().
     */
    public void applyColors(int colorChecked, int colorUnchecked, float progress) {
        this.colorChecked = colorChecked;
        this.colorUnchecked = colorUnchecked;
        if (isChecked()) {
            setBackgroundDrawable(ThemeDrawables.createBorderedDrawable(true, colorUnchecked, colorChecked, progress,
                    (float) Math.max(getWidth(), getHeight()) / 2));
        } else {
            setBackgroundDrawable(ThemeDrawables.createBorderedDrawable(false, colorChecked, colorUnchecked, progress,
                    (float) Math.max(getWidth(), getHeight()) / 2));
        }
    }

    // listeners
    public void addListener(TaggedListener listener) {
        listeners.add(listener);
    }

    /**
     * The tag parameter was read before the loop, so every listener matching it is still called
     * even though this.tag is cleared at the first match.
     */
    private void notifyListeners(boolean state, Object tag) {
        for (TaggedListener listener : listeners) {
            if (listener.tag == tag) {
                listener.onChecked(state);
                this.tag = null;
            }
        }
    }


}
