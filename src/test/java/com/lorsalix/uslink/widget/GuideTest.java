/*
 * Hosts a small UserGuideActivity subclass with one 200 by 100 target view and checks how its
 * guide overlay appears, draws, takes taps and records that it was shown. The guide is a GuideView
 * child of the content frame, found by guideOf. After a tap on the target it fades out, is
 * removed, passes the click on and stores a flag in SettingsStore under the screen's buildKey for
 * that view id. That stored flag makes a later screen of the same class refuse the guide as well.
 * Native graphics mode lets the guide draw real pixels into a Bitmap.
 */
package com.lorsalix.uslink.widget;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.view.base.UserGuideActivity;
import com.lorsalix.uslink.widget.other.GuideView;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/** A screen that subclasses UserGuideActivity shows a first-time guide over one of its views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {

    /**
     * A small guide screen that places one clickable target and lets a test refuse guides through
     * allowed.
     */
    public static class Host extends UserGuideActivity {
        /**
         * Returned by canShowGuide; a test sets it to false to make the screen refuse a guide for
         * now.
         */
        boolean allowed = true;
        /**
         * Counts clicks that reach the target, so a test can see whether a tap passed through the
         * guide.
         */
        int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the base class and its views see the app
            // theme.
            setTheme(R.style.ThemePlain);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            View target = new View(this);
            target.setId(R.id.text1);
            target.setOnClickListener(v -> clicks++);
            // Placed 60 px from the left and 300 px from the top, away from the bottom-right
            // corner the tests tap to stay outside the target.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100, Gravity.TOP | Gravity.LEFT);
            params.leftMargin = 60;
            params.topMargin = 300;
            root.addView(target, params);
            setContentView(root);
        }

        @Override
        public boolean canShowGuide() {
            return allowed;
        }

        @Override
        public void onNetworkChanged() {
        }
    }

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ValueAnimator.clearAllAnimations();
    }

    private static GuideView guideOf(Host host) {
        // Searches only the direct children of the content frame and returns null when no
        // GuideView is there.
        ViewGroup content = host.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof GuideView)
                return (GuideView) content.getChildAt(i);
        return null;
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart, make a tap; then 100 ms pass so the
        // guide's animations and callbacks run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ControlsTest.idle(100);
    }

    @Test
    public void guideDimsAllButTheTargetAndGoesOnATapInside() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // showGuide returns true when it takes the guide on; the delay of 0 shows it at once, and
        // 50 ms lets it lay out.
        assertTrue(host.showGuide("Tap here to add", 0L, R.id.text1));
        ControlsTest.idle(50);
        GuideView guide = guideOf(host);
        assertNotNull(guide);
        Rect target = new Rect();
        // The target's rectangle in window coordinates, used for the pixel and tap checks on the
        // guide.
        host.findViewById(R.id.text1).getGlobalVisibleRect(target);

        Bitmap shot = Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<>();
        // A Canvas subclass that records every string drawn, so the test sees exactly which texts
        // the guide paints.
        guide.draw(new Canvas(shot) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        assertEquals(List.of("Tap here to add"), texts);
        // >>> 24 takes the alpha byte: the target's centre is fully clear, while the pixel 2 px in
        // from the bottom-right corner is opaque 0xff444444.
        assertEquals(0, shot.getPixel(target.centerX(), target.centerY()) >>> 24);
        assertEquals(0xff444444, shot.getPixel(guide.getWidth() - 2, guide.getHeight() - 2));
        assertNotNull(host.findViewById(R.id.guideAnimateV));

        // a tap beside the circle leaves the guide, one inside it takes it away and clicks the target
        tap(guide, guide.getWidth() - 2, guide.getHeight() - 2);
        assertSame(guide, guideOf(host));
        assertEquals(0, host.clicks);
        tap(guide, target.centerX(), target.centerY());
        // it fades out first
        assertSame(guide, guideOf(host));
        // Just after the tap inside the target the guide is partly faded; 200 ms later it and the
        // guideAnimateV view are gone and the target has had one click.
        assertTrue(guide.getAlpha() > 0 && guide.getAlpha() < 1);
        ControlsTest.idle(200);
        assertNull(guideOf(host));
        assertNull(host.findViewById(R.id.guideAnimateV));
        assertEquals(1, host.clicks);
        // The shown flag is stored under the key that buildKey gives for the target id.
        assertTrue(SettingsStore.getInstance().getBoolean(host.buildKey(R.id.text1), false));

        // shown once under its key, it is not shown again, on this screen or the next one like it
        assertFalse(host.showGuide("Tap here to add", 0L, R.id.text1));
        Host again = Robolectric.buildActivity(Host.class).setup().get();
        assertFalse(again.showGuide("Tap here to add", 0L, R.id.text1));
        ControlsTest.idle(50);
        assertNull(guideOf(host));
        assertNull(guideOf(again));
        assertEquals(0, again.clicks);
    }

    @Test
    public void aGuideTheScreenRefusesIsTriedAgainLater() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.allowed = false;
        // Asked to show after 100 ms while the screen refuses, no guide appears within 200 ms.
        host.showGuide("Later", 100L, R.id.text1);
        ControlsTest.idle(200);
        assertNull(guideOf(host));
        host.allowed = true;
        // Allowed again and asked once more with a 100 ms delay: nothing shows at 50 ms, and the
        // guide is there by 150 ms.
        host.showGuide("Later", 100L, R.id.text1);
        ControlsTest.idle(50);
        assertNull(guideOf(host));
        ControlsTest.idle(100);
        assertNotNull(guideOf(host));
    }
}
