package com.lorsalix.uslink.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class DisplayUtils {

    /**
     * The colour a theme attribute of the context's theme resolves to.
     */
    public static int getThemeColor(Context context, int attrResId) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, tv, true);
        if (tv.resourceId != 0) {
            return ContextCompat.getColor(context, tv.resourceId);
        }
        return tv.data;
    }
}
