/*
 * Checks how UIFloatingActionButton slides in and out, and that it hides while an attached
 * ListView, RecyclerView or ObservableScrollView scrolls toward its end and comes back when it
 * scrolls back. The button is added at the bottom right of a FrameLayout root with a 16 px bottom
 * margin. It counts as shown when isVisible is true and translationY is 0, and as hidden when
 * translationY equals its height plus that margin. Time moves only through ControlsTest.idle, with
 * frames paused as in ControlsTest.
 */
package com.lorsalix.uslink.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.widget.other.UIFloatingActionButton;
import com.lorsalix.uslink.widget.scroll.ObservableScrollView;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {

    private FrameLayout root;
    private UIFloatingActionButton fab;

    @Before
    public void setUp() {
        // As in ControlsTest, frames come only when idle steps reach them, and animators left over
        // from earlier tests are cleared.
        ShadowChoreographer.setPaused(true);
        ValueAnimator.clearAllAnimations();
        Activity activity = ControlsTest.host();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Created here but added to root only by addButton, after any scrolling view, so it lies
        // on top.
        fab = new UIFloatingActionButton(activity);
    }

    private void addButton() {
        // -2 is WRAP_CONTENT; because of the 16 px bottom margin, hiding must move the button down
        // by its height plus 16 to clear the root.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        params.bottomMargin = 16;
        root.addView(fab, params);
    }

    private void assertShown(boolean shown) {
        assertEquals(shown, fab.isVisible());
        // Allows half a pixel for rounding of the float translation.
        assertEquals(shown ? 0 : fab.getHeight() + 16, fab.getTranslationY(), 0.5);
    }

    @Test
    public void showAndHideSlideIt() {
        addButton();
        // hidden before it has a height, it slides off once laid out
        fab.hide();
        ControlsTest.idle(300);
        assertTrue(fab.getHeight() > 0);
        assertShown(false);
        fab.show();
        // 100 ms into show it is still partly off screen, and by 250 ms it is back at 0.
        ControlsTest.idle(100);
        assertTrue(fab.getTranslationY() > 0);
        ControlsTest.idle(150);
        assertShown(true);
        // after a hide it comes back by itself, unless told not to
        fab.hide();
        ControlsTest.idle(300);
        assertShown(false);
        // With auto-show on, it returns within 2 s of hiding; with auto-show off, it is still
        // hidden after 2.5 s.
        ControlsTest.idle(2000);
        assertShown(true);
        fab.setAutoShowAfterHide(false);
        fab.hide();
        ControlsTest.idle(2500);
        assertShown(false);
    }

    /** Scrolling on toward the end hides the button, scrolling back shows it. */
    private void scrolls(View scrolling, Runnable onward, Runnable back) {
        // -1 is MATCH_PARENT; at 400 px high, each test's content is taller than the view and can
        // scroll.
        root.addView(scrolling, new FrameLayout.LayoutParams(-1, 400));
        addButton();
        // 50 ms for the first layout.
        ControlsTest.idle(50);
        assertShown(true);
        onward.run();
        ControlsTest.idle(300);
        assertShown(false);
        back.run();
        ControlsTest.idle(300);
        assertShown(true);
    }

    @Test
    public void hidesWhileAListScrollsOn() {
        ListView list = new ListView(root.getContext());
        // 100 rows, far more than 400 px can show.
        list.setAdapter(new ArrayAdapter<>(root.getContext(), android.R.layout.simple_list_item_1,
                Collections.nCopies(100, "row")));
        fab.attachToListView(list);
        scrolls(list, () -> list.scrollListBy(300), () -> list.scrollListBy(-300));
    }

    @Test
    public void hidesWhileARecyclerViewScrollsOn() {
        RecyclerView recycler = new RecyclerView(root.getContext());
        recycler.setLayoutManager(new LinearLayoutManager(root.getContext()));
        // 100 rows of 50 px give 5000 px of content in the 400 px view.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        fab.attachToRecyclerView(recycler);
        scrolls(recycler, () -> recycler.scrollBy(0, 300), () -> recycler.scrollBy(0, -300));
    }

    @Test
    public void hidesWhileAScrollViewScrollsOn() {
        ObservableScrollView scroll = new ObservableScrollView(root.getContext());
        View tall = new View(root.getContext());
        // 3000 px of content; scrolling to 500 and then back to 0 serves as the onward and back
        // moves.
        tall.setMinimumHeight(3000);
        scroll.addView(tall);
        fab.attachToScrollView(scroll);
        scrolls(scroll, () -> scroll.scrollTo(0, 500), () -> scroll.scrollTo(0, 0));
    }
}
