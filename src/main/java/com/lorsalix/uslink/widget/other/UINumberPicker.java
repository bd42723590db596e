/*
 * A NumberPicker that restyles each EditText child as it is added, through any of the five addView
 * overloads: 13.5 text size, end ellipsizing and no focus.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class UINumberPicker extends NumberPicker {

    public UINumberPicker(Context context) {
        super(context);
    }

    public UINumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UINumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child) {
        // Every overload styles the child after super.addView, so the child is already attached
        // when it is restyled.
        super.addView(child);
        applyEditTextStyle(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyEditTextStyle(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        applyEditTextStyle(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        applyEditTextStyle(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyEditTextStyle(child);
    }

    /**
     * Reads no fields of this class, so it works whenever an overload calls it, including from
     * within the superclass constructor.
     */
    public void applyEditTextStyle(View child) {
        // Children of other types are added unchanged.
        if (child instanceof EditText) {
            EditText et = (EditText) child;
            et.setTextSize(13.5f);
            // Both focus flags are cleared, so the field can take focus neither by key nor by
            // touch.
            et.setFocusable(false);
            et.setFocusableInTouchMode(false);
            et.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

}
