/*
 * Hosts the app's custom widgets in a plain activity with the ThemePlain theme and drives their
 * animations with the choreographer paused, so frames arrive only through idle steps. Each test
 * builds a fresh activity whose FrameLayout root takes the widget, then reads text, sizes, fill
 * colours or running animator counts after set amounts of simulated time. FloatingButtonTest,
 * GuideTest and SystemPartsTest also call the static host helper, and the first two also call
 * idle, together with the same paused-frame setup.
 */
package com.lorsalix.uslink.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.widget.other.FadeTextView;
import com.lorsalix.uslink.widget.other.ThemedSwitch;
import com.lorsalix.uslink.widget.other.UINumberPicker;
import com.lorsalix.uslink.widget.other.UISearchLoadingView;
import com.lorsalix.uslink.widget.other.UISwitchCheckBox;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The controls no screen builds by itself, hosted in a plain activity as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Rebuilt for each test by setUp; root is its content view and the parent of every widget
     * under test.
     */
    private Activity activity;
    private FrameLayout root;

    /** A plain activity in the app's theme. */
    public static Activity host() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup runs onCreate, so views inflated there resolve the app's
        // attributes.
        controller.get().setTheme(R.style.ThemePlain);
        return controller.setup().get();
    }

    @Before
    public void setUp() {
        // frames come at their times instead of each drawing moving the clock on
        ShadowChoreographer.setPaused(true);
        // animators of earlier tests (the loading view's runs forever) would hold this thread's frames
        ValueAnimator.clearAllAnimations();
        activity = host();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /** Lets ms pass in small steps, as frames come (idleFor moves the clock before it runs what is due). */
    public static void idle(long ms) {
        // Advances the clock in 5 ms steps and rounds up: idle(17) runs steps at t = 0, 5, 10 and
        // 15, so 20 ms pass, while idle(40) runs exactly 8 steps.
        for (long t = 0; t < ms; t += 5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    private static int fill(View view) {
        // Expects a GradientDrawable background (otherwise the cast throws) and reads the default
        // colour of its colour list.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private float sp(float value) {
        // Converts sp to pixels with this activity's display metrics, the unit getTextSize reports
        // in.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, activity.getResources().getDisplayMetrics());
    }

    @Test
    public void fadeTextViewCrossFadesToTheNewText() {
        // The built attribute set supplies the text colour and a size of 20, which the assertion
        // below reads as 20 sp.
        FadeTextView fade = new FadeTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fadeTextColor, "#ff112233").addAttribute(R.attr.fadeTextSize, "20").build());
        root.addView(fade);
        // Child 0 holds the outgoing text and child 1 the incoming text.
        TextView old = (TextView) fade.getChildAt(0), now = (TextView) fade.getChildAt(1);
        assertEquals(sp(20), now.getTextSize(), 0.01);
        // The theme's disabled colour, which the test expects the outgoing text to fade toward and
        // the incoming text to start from.
        int theme = ThemeDrawables.ColorUtil.getDisabledColor();

        fade.setText("One");
        // 300 ms lets the fade finish, after which only the new text remains, in the full
        // fadeTextColor.
        idle(300);
        assertEquals("One", fade.getText().toString());
        assertEquals("", old.getText().toString());
        assertEquals(0xff112233, now.getCurrentTextColor());

        fade.setText("Two");
        // After 40 ms the fade is partway through.
        idle(40);
        // midway both texts show, the old one fading to the theme colour, the new one from it
        assertEquals("One", old.getText().toString());
        assertEquals("Two", now.getText().toString());
        assertNotEquals(0xff112233, old.getCurrentTextColor());
        assertNotEquals(theme, now.getCurrentTextColor());
        int midway = now.getCurrentTextColor();
        // a new text during the fade goes on from where the colours are
        fade.setText("Three");
        idle(17);
        assertNotEquals(theme, now.getCurrentTextColor());
        // Compares the blue byte with the target 0x33: 20 ms after the third text it must be at
        // least as close as it was at the midway point, so the fade did not restart from the theme
        // colour.
        assertTrue(Math.abs((now.getCurrentTextColor() & 0xff) - 0x33) <= Math.abs((midway & 0xff) - 0x33));
        idle(300);
        assertEquals("", old.getText().toString());
        assertEquals("Three", now.getText().toString());
        assertEquals(0xff112233, now.getCurrentTextColor());

        // setTextSize applies the size, in sp, to both children.
        fade.setTextSize(10);
        assertEquals(sp(10), old.getTextSize(), 0.01);
        assertEquals(sp(10), now.getTextSize(), 0.01);

        // Made without attributes, it still shows its text once the fade has ended.
        FadeTextView plain = new FadeTextView(activity);
        plain.setText("Made in code");
        idle(300);
        assertEquals("Made in code", plain.getText().toString());
    }

    @Test
    public void themedSwitchAnimatesAndTellsTheListenersOfItsTag() {
        ThemedSwitch toggle = new ThemedSwitch(activity);
        root.addView(toggle, new FrameLayout.LayoutParams(120, 60));
        // Lets the switch be laid out before it is clicked.
        idle(20);
        List<String> heard = new ArrayList<>();
        Object row = new Object();
        // One listener is tagged with null and one with row; with the switch's tag set to row, the
        // first click is expected to reach only the row listener, and the second click only the
        // null-tagged one.
        toggle.addListener(new ThemedSwitch.TaggedListener(null) {
            @Override
            public void onChecked(boolean state) {
                heard.add("any " + state);
            }
        });
        toggle.addListener(new ThemedSwitch.TaggedListener(row) {
            @Override
            public void onChecked(boolean state) {
                heard.add("row " + state);
            }
        });
        int primary = ThemeDrawables.ColorUtil.getPrimaryColor();

        toggle.tag = row;
        toggle.performClick();
        assertEquals(List.of("row true"), heard);
        // 90 ms into the slide the fill lies between the two colours; by 240 ms it has reached the
        // primary colour, and switching off ends on opaque white.
        idle(90);
        assertNotEquals(primary, fill(toggle));
        idle(150);
        assertEquals(primary, fill(toggle));

        toggle.performClick();
        assertEquals(List.of("row true", "any false"), heard);
        idle(200);
        assertEquals(0xffffffff, fill(toggle));
    }

    @Test
    public void switchCheckBoxSlidesAndTellsItsListeners() {
        UISwitchCheckBox toggle = new UISwitchCheckBox(activity);
        root.addView(toggle, new FrameLayout.LayoutParams(120, 60));
        idle(20);
        List<String> heard = new ArrayList<>();
        // Both listeners hear each toggle, in the order they were added.
        toggle.addListener(checked -> heard.add("first " + checked));
        toggle.addListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggle(boolean checked) {
                heard.add("second " + checked);
            }
        });
        // The unchecked fill, read before any click, which switching off must come back to.
        int off = fill(toggle);
        int primary = ThemeDrawables.ColorUtil.getPrimaryColor();

        toggle.performClick();
        assertEquals(List.of("first true", "second true"), heard);
        idle(90);
        assertNotEquals(off, fill(toggle));
        assertNotEquals(primary, fill(toggle));
        idle(150);
        assertEquals(primary, fill(toggle));
        toggle.performClick();
        idle(200);
        assertEquals(off, fill(toggle));
        assertEquals(List.of("first true", "second true", "first false", "second false"), heard);
    }

    @Test
    public void searchLoadingViewLabelsItsStates() {
        // Inflated straight into root, so the view starts in its default LOADING state with its
        // label already set.
        View page = LayoutInflater.from(activity).inflate(R.layout.frg_search_result, root, true);
        UISearchLoadingView loading = page.findViewById(R.id.searchLoadingV);
        TextView label = loading.findViewById(R.id.text1);
        assertEquals(UISearchLoadingView.LoadingState.LOADING, loading.getMode());
        assertEquals("正在搜索", label.getText().toString());
        // Each setMode call relabels the view, including the return to LOADING after NONE_FOUND.
        loading.setMode(UISearchLoadingView.LoadingState.NONE_FOUND);
        assertEquals("没有找到资源", label.getText().toString());
        loading.setMode(UISearchLoadingView.LoadingState.LOADING);
        assertEquals("正在搜索", label.getText().toString());
    }

    @Test
    public void searchLoadingViewSpinsOnlyWhileAttached() {
        // Not attached on inflation; the test adds the page by hand so it controls when the view
        // is attached.
        View page = LayoutInflater.from(activity).inflate(R.layout.frg_search_result, root, false);
        root.addView(page);
        idle(20);
        // setUp cleared all animators, so the one counted here belongs to the loading view; it
        // stops when the view is detached and starts again when the view is reattached.
        assertEquals(1, ValueAnimator.getCurrentAnimationsCount());
        root.removeAllViews();
        idle(20);
        assertEquals(0, ValueAnimator.getCurrentAnimationsCount());
        root.addView(page);
        idle(20);
        assertEquals(1, ValueAnimator.getCurrentAnimationsCount());
    }

    @Test
    public void numberPickerStylesItsText() {
        UINumberPicker picker = new UINumberPicker(activity);
        // A range of 0 to 2 gives the picker values to show once it is attached.
        picker.setMinValue(0);
        picker.setMaxValue(2);
        root.addView(picker);
        idle(10);
        EditText text = null;
        // Scans the picker's children for its EditText; if there were several, the last one found
        // would be checked.
        for (int i = 0; i < picker.getChildCount(); i++)
            if (picker.getChildAt(i) instanceof EditText)
                text = (EditText) picker.getChildAt(i);
        assertNotNull(text);
        // The text is 13.5 sp, cannot take focus by touch or otherwise, and is ellipsized at the
        // end.
        assertEquals(sp(13.5f), text.getTextSize(), 0.01);
        assertFalse(text.isFocusable());
        assertFalse(text.isFocusableInTouchMode());
        assertEquals(TextUtils.TruncateAt.END, text.getEllipsize());
    }
}
