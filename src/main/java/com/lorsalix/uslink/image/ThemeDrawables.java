/*
 * Builds GradientDrawable shapes, StateListDrawable and ColorStateList selectors, and tinted
 * bitmaps for widgets. Colours are either passed in or read from the theme style whose id
 * SettingsStore holds under "THEME_ID", with ThemePlain as the fallback. Every theme read opens a
 * TypedArray of ThemeAttrs on the application context and recycles it before returning, so a newly
 * stored theme id takes effect on the next drawable built. Each selector pairs a
 * pressed-or-checked state with a plain enabled state, in that order. The nested ColorUtil blends
 * ARGB colours through hex strings, and the Palette helpers pick a swatch colour from a bitmap
 * either synchronously or through SwatchCallback.
 */
package com.lorsalix.uslink.image;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.graphics.Palette;

import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.ui2.Logger;
import com.lorsalix.uslink.ui2.ViewUtils;

/**
 * 主题驱动生成器：用于生成Drawable
 */
public class ThemeDrawables {
    /**
     * These static fields are computed once, when the class is first used, so
     * MainApp.getInstance() must already return the application by then. This one is 0.4dp kept at
     * least one pixel wide; because it is public and not final, any reassignment changes every
     * later createBorderedDrawable.
     */
    public static int strokeWidth = Math.max(1,ViewUtils.dpToPx(MainApp.getInstance(),0.4f));;
    /**
     * Read once with getDimensionPixelSize, which rounds. createCornerStyledDrawable rereads the
     * same dimension into a local variable with the same name.
     */
    public static int roundRadius = MainApp.getInstance().getResources().getDimensionPixelSize(R.dimen.normal_round_radius);
    /**
     * A 0.3dp stroke with a floor of one pixel, used as the border width of the two outlined
     * drawables below.
     */
    public static final int hairlineWidth = Math.max(ViewUtils.dpToPx(MainApp.getInstance(), 0.3f), 1);
    /**
     * Used as the corner radius by the outlined drawables when no radius is passed, and by
     * defaultCorners.
     */
    public static final int defaultRadius = ViewUtils.dpToPx(MainApp.getInstance(), 4);
    //构造带描边、填充、圆角的Drawable
    public static Drawable buildRoundedDrawable(float[] radii, boolean hasFill, int fillColor, boolean hasStroke, int strokeWidth, int strokeColor) {
        // radii holds eight values, an x and a y radius for each corner, in the order top-left,
        // top-right, bottom-right, bottom-left. A false flag leaves the GradientDrawable default
        // for the fill or the stroke.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(radii);
        if (hasFill) {
            shape.setColor(fillColor);
        }
        if (hasStroke) {
            shape.setStroke(strokeWidth, strokeColor);
        }
        return shape;
    }

    //创建默认的主题背景Drawable
    public static Drawable createBorderedDrawable(boolean isChecked,int unCheckedColor, int checkedColor,float ratio,float roundSize){
        // Only the stroke colour depends on isChecked; the fill is blended from both colours by
        // ratio either way, and the stroke width is the shared static strokeWidth.
        GradientDrawable mShape = new GradientDrawable();
        if(isChecked) {
            mShape.setStroke(strokeWidth, checkedColor);
        }else{
            mShape.setStroke(strokeWidth, unCheckedColor);
        }
        // ratio 0 gives unCheckedColor and 1 gives checkedColor. For example, 0.5 between
        // 0xff000000 and 0xffffffff gives the fields ff,7f,7f,7f, which is 0xff7f7f7f.
        mShape.setColor(ColorUtil.blendColors(unCheckedColor,checkedColor,ratio));
        mShape.setCornerRadius(roundSize);
        return mShape;
    }

    /**
     * Tells createCornerStyledDrawable which corners to round: SINGLE all four, LEFT the two left
     * corners, CENTRAL none, RIGHT the two right corners.
     */
    public enum CornerStyle {
        SINGLE,LEFT,CENTRAL,RIGHT;
    }

    //根据style，生成四个不同圆角的Drawable
    public static Drawable createCornerStyledDrawable(CornerStyle style, int strokeWidth, int baseColor, int blendColor,int strokeColor, float ratio){
        GradientDrawable mShape = new GradientDrawable();
        mShape.setStroke(strokeWidth, strokeColor);
        mShape.setColor(ColorUtil.blendColors(baseColor,blendColor,ratio));

        // Reread on each call, with getDimensionPixelOffset, which truncates instead of rounding.
        // This local hides the static field of the same name.
        float roundRadius = MainApp.getInstance().getResources().getDimensionPixelOffset(R.dimen.normal_round_radius) ;
        float[] radii;

        float[] zeroRadii = new float[]{0,0,0,0,0,0,0,0};
        float[] radiiSingle = new float[]{roundRadius,roundRadius,roundRadius,roundRadius,roundRadius,roundRadius,roundRadius,roundRadius};
        // LEFT fills positions 0-1 (top-left) and 6-7 (bottom-left); RIGHT below fills positions
        // 2-5 (top-right and bottom-right).
        float[] radiiLeft = new float[]{roundRadius,roundRadius,0,0,0,0,roundRadius,roundRadius};
        float[] radiiRight = new float[]{0,0,roundRadius,roundRadius,roundRadius,roundRadius,0,0};

        switch(style){
            case SINGLE:
                radii = radiiSingle;
                break;
            case LEFT:
                radii = radiiLeft;
                break;
            case CENTRAL:
                radii = zeroRadii;
                break;
            case RIGHT:
                radii = radiiRight;
                break;
            default:
                // Not reached for any of the four constants. A null style throws
                // NullPointerException at the switch before any branch runs.
                radii = zeroRadii;
        }

        mShape.setCornerRadii(radii);
        return mShape;
    }


    /**
     * Sets stroke, fill and one radius for all corners in a single call. A stroke colour of 0 is
     * fully transparent, so the default backgrounds below pass width 0 and colour 0 to show no
     * border.
     */
    public static Drawable createSolidDrawable(int width, float round, int strokeColor, int surfaceColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(width, strokeColor);
        shape.setColor(surfaceColor);
        shape.setCornerRadius(round);
        return shape;
    }

    //默认的Theme背景Drawable
    public static Drawable createThemeDrawable(boolean isChecked, boolean isBorder, int borderWidth, float cornerRadius){
        GradientDrawable mShape = new GradientDrawable();

        // The stored value is a style resource id; when the key is absent, ThemePlain is used. The
        // other theme reads in this file follow the same lookup.
        int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
        TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);

        int color;

        // With isBorder the stroke takes the primary colour; without it no stroke is set. A
        // missing attribute reads as 0, which is transparent.
        if(isBorder){
            int checkedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr13_primary, 0);
            mShape.setStroke(borderWidth,checkedColor);
        }

        if(isChecked) {
            color = themeArray.getColor(R.styleable.ThemeAttrs_clr13_primary, 0);
        }else{
            color = themeArray.getColor(R.styleable.ThemeAttrs_clr00_normal, 0);
        }
        // Recycled after the last read. themeArray must not be used after this call.
        themeArray.recycle();

        mShape.setColor(color);
        mShape.setCornerRadius(cornerRadius);
        return mShape;
    }

    //有状态的drawable
    // drawable solid shapeTheme
    public static Drawable createStateDrawable(int checkedColor, int unCheckedColor, float[] radii) {
        // StateListDrawable shows the first entry whose states all match, so pressed+enabled must
        // come before enabled-only. If they were swapped, a press on an enabled view would match
        // the enabled entry and the pressed shape would never show. A disabled view matches
        // neither entry and gets no drawable.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};

        // Each state gets its own GradientDrawable, both built with the same radii array.
        GradientDrawable mShape1 = new GradientDrawable();
        mShape1.setColor(colors[0]);
        mShape1.setCornerRadii(radii);

        GradientDrawable mShape2 = new GradientDrawable();
        mShape2.setColor(colors[1]);
        mShape2.setCornerRadii(radii);

        StateListDrawable mDrawable = new StateListDrawable();
        mDrawable.addState(states[0], mShape1);
        mDrawable.addState(states[1], mShape2);
        return mDrawable;
    }

    //有状态变化的Drawable
    public static Drawable createStateColorDrawable(int checkedColor, int unCheckedColor) {
        // Same two-state selector as createStateDrawable, but without radii, so both fills have
        // square corners.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};

        GradientDrawable mShape1 = new GradientDrawable();
        mShape1.setColor(colors[0]);

        GradientDrawable mShape2 = new GradientDrawable();
        mShape2.setColor(colors[1]);

        StateListDrawable mDrawable = new StateListDrawable();
        mDrawable.addState(states[0], mShape1);
        mDrawable.addState(states[1], mShape2);
        return mDrawable;
    }

    /**
     * Wraps two finished drawables in the pressed/enabled selector; the default backgrounds
     * further down are built through this method.
     */
    public static Drawable createPressedStateDrawable(Drawable checkedDrawable, Drawable unCheckedDrawable) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };

        StateListDrawable mDrawable = new StateListDrawable();
        mDrawable.addState(states[0], checkedDrawable);
        mDrawable.addState(states[1], unCheckedDrawable);
        return mDrawable;
    }

    /**
     * Same two-entry order, keyed on state_checked, for views that implement Checkable.
     */
    public static Drawable createCheckedStateDrawable(Drawable checkedDrawable, Drawable unCheckedDrawable) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
                new int[]{android.R.attr.state_enabled},                    // enabled
        };

        StateListDrawable mDrawable = new StateListDrawable();
        mDrawable.addState(states[0], checkedDrawable);
        mDrawable.addState(states[1], unCheckedDrawable);
        return mDrawable;
    }

    //根据主题颜色
    public static Drawable createThemeStateDrawable(float[] radii) {
        // Shows clr01_on_accent when pressed and clr00_normal at rest; either colour becomes
        // transparent if the theme lacks it.
        int mainTheme = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain);
        TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);

        int unCheckedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr00_normal, Color.TRANSPARENT);
        int checkedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr01_on_accent, Color.TRANSPARENT);
        themeArray.recycle();

        return createStateDrawable(checkedColor,unCheckedColor,radii);
    }

    /**
     * Shows clr14_accent when pressed over clr13_primary at rest, by handing both colours to
     * createPressedColorList.
     */
    public static ColorStateList createThemeColorStateList() {
        int mainTheme = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain);
        TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);

        int unCheckedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr13_primary, Color.TRANSPARENT);
        int checkedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr14_accent, Color.TRANSPARENT);
        themeArray.recycle();

        return createPressedColorList(checkedColor, unCheckedColor);
    }

    public static ColorStateList createThemeStateColorList(boolean hasAccent) {

        int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
        TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);

        int unCheckedColor, checkedColor;

        // hasAccent picks the accent pair (clr10 pressed, clr12 at rest); otherwise the tint pair
        // is used (clr09 dark pressed, clr11 light at rest).
        if(hasAccent) {
            unCheckedColor  =  themeArray.getColor(R.styleable.ThemeAttrs_clr12_accent_normal, Color.TRANSPARENT);
            checkedColor    =  themeArray.getColor(R.styleable.ThemeAttrs_clr10_accent_pressed, Color.TRANSPARENT);
        }else{
            unCheckedColor  =  themeArray.getColor(R.styleable.ThemeAttrs_clr11_tint_light, Color.TRANSPARENT);
            checkedColor    =  themeArray.getColor(R.styleable.ThemeAttrs_clr09_tint_dark, Color.TRANSPARENT);
        }
        themeArray.recycle();

        // ColorStateList also takes the first matching state set, so the pressed entry must stay
        // first.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};
        return new ColorStateList(states, colors);
    }

    /**
     * Colour-list form of createPressedStateDrawable: the first argument is used while pressed and
     * enabled, the second while enabled.
     */
    public static ColorStateList createPressedColorList(int checkedColor, int unCheckedColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};
        return new ColorStateList(states, colors);
    }

    /**
     * Same layout keyed on state_checked.
     */
    public static ColorStateList createCheckedColorList(int checkedColor, int unCheckedColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};
        return new ColorStateList(states, colors);
    }

    /**
     * Builds the same pressed/enabled list as createPressedColorList.
     */
    public static ColorStateList createPressedTintList(int checkedColor, int unCheckedColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};
        return new ColorStateList(states, colors);
    }

    /**
     * Decodes the icon once per state into two TintedBitmapDrawables: clr09_tint_dark while
     * pressed and clr11_tint_light at rest. context only supplies the Resources used for decoding;
     * the colours come from the application theme.
     */
    public static Drawable createTintedStateDrawable(Context context, int normalIconResId) {
        int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain);
        TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);

        int checkedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr09_tint_dark, 0);
        int unCheckedColor = themeArray.getColor(R.styleable.ThemeAttrs_clr11_tint_light, 0);
        themeArray.recycle();

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, // pressed
                new int[]{android.R.attr.state_enabled},                    // enabled
        };
        int[] colors = new int[]{checkedColor, unCheckedColor};
        Resources mResources = context.getResources();

        StateListDrawable mDrawable = new StateListDrawable();
        mDrawable.addState(states[0], new TintedBitmapDrawable(mResources, normalIconResId, colors[0]));
        mDrawable.addState(states[1], new TintedBitmapDrawable(mResources, normalIconResId, colors[1]));
        return mDrawable;
    }

    /**
     * Eight equal values round all four corners by radius.
     */
    public static float[] uniformCorners(float radius){
        return new float[]{radius,radius,radius,radius,radius,radius,radius,radius};
    }
    /**
     * The first four values are the x and y radii of top-left and top-right, so only the top
     * corners are rounded.
     */
    public static float[] topCorners(float radius){
        return new float[]{radius , radius , radius , radius , 0, 0, 0, 0};
    }
    /**
     * Rounds only bottom-right and bottom-left, the last four positions.
     */
    public static float[] bottomCorners(float radius){
        return new float[]{0,0,0,0, radius, radius, radius, radius};
    }
    /**
     * Gives the same eight equal radii as uniformCorners.
     */
    public static float[] fullCorners(float radius){
        return new float[]{radius , radius , radius , radius , radius, radius, radius, radius};
    }

    // 一些组件的默认配置

    // 按压/常态背景，默认圆角为8
    public static Drawable createTopCornerDrawable(float... radii) {
        // Only the first vararg is read. Without one the radius is 8 pixels, not dp, because
        // createSolidDrawable passes it straight to setCornerRadius. The pressed state fills with
        // the surface colour, the rest state with the background colour, and the zero-width
        // transparent stroke draws no border.
        return ThemeDrawables.createPressedStateDrawable(
                ThemeDrawables.createSolidDrawable(0, (radii.length == 0) ? 8 : radii[0], 0, ColorUtil.getSurfaceColor()),
                ThemeDrawables.createSolidDrawable(0,  (radii.length == 0) ? 8 : radii[0], 0, ColorUtil.getBackgroundColor()));
    }

    public static Drawable createBottomCornerDrawable(float... radii) {

        // Same pattern, with the tertiary colour when pressed and the secondary colour at rest;
        // any radii after the first are ignored.
        return ThemeDrawables.createPressedStateDrawable(
                ThemeDrawables.createSolidDrawable(0, (radii.length == 0) ? 8 : radii[0], 0, ColorUtil.getTertiaryColor()),
                ThemeDrawables.createSolidDrawable(0, (radii.length == 0) ? 8 : radii[0], 0, ColorUtil.getSecondaryColor()));
    }

    // 带细描边的按压/常态背景，默认圆角为defaultRadius
    public static Drawable createOutlinedCornerDrawable(float... radii) {
        // createSolidDrawable takes width, radius, stroke colour and then fill. So the pressed
        // state is a surface-coloured hairline around a disabled-colour fill, and the rest state
        // is a background-coloured hairline around a transparent fill of 0.
        return ThemeDrawables.createPressedStateDrawable(
                ThemeDrawables.createSolidDrawable(
                        hairlineWidth, (radii.length == 0) ? defaultRadius : radii[0]
                        , ColorUtil.getSurfaceColor(), ColorUtil.getDisabledColor()),
                ThemeDrawables.createSolidDrawable(
                        hairlineWidth, (radii.length == 0) ? defaultRadius : radii[0]
                        , ColorUtil.getBackgroundColor(), 0));
    }

    public static Drawable createOutlinedAccentDrawable(float... radii) {
        // Both states are outlined in clr00_normal, read through getOnPrimaryColor. The pressed
        // state fills with the disabled colour, and the rest state stays transparent inside.
        return ThemeDrawables.createPressedStateDrawable(
                ThemeDrawables.createSolidDrawable(
                        hairlineWidth, (radii.length == 0) ? defaultRadius : radii[0]
                        , ColorUtil.getOnPrimaryColor(), ColorUtil.getDisabledColor()),
                ThemeDrawables.createSolidDrawable(
                        hairlineWidth, (radii.length == 0) ? defaultRadius : radii[0]
                        , ColorUtil.getOnPrimaryColor(), 0));
    }

    // 颜色工具：十六进制转换、混色及读取主题颜色
    public static class ColorUtil {
        /**
         * Alpha comes first, then red, green and blue, in lowercase, so 0x80ff0000 gives
         * "#80ff0000". %x prints the int's raw bits, so opaque colours, which are negative ints,
         * format without a minus sign.
         */
        public static String toHex(int color){
            // always eight hex digits so that the substrings below line up
            return String.format("#%08x", color);
        }

        /**
         * Both colours go through hex strings: each is split into its four bytes, blended, and
         * parsed back by Color.parseColor, which accepts the #AARRGGBB form built here.
         */
        public static int blendColors(int colorStart, int colorEnd, float ratio) {
            String firstHex = toHex(colorStart);
            String secondHex = toHex(colorEnd);

            String blendedHex = blendHexColors(firstHex, secondHex, ratio);
            return Color.parseColor(blendedHex);
        }

        /**
         * Both inputs must have the "#" plus eight digits layout that toHex produces, because the
         * substring offsets assume it.
         */
        public static String blendHexColors(String firstHex, String secondHex, float ratio) {
            // Parse the four hex components
            int a1 = Integer.parseInt(firstHex.substring(1, 3), 16);
            int r1 = Integer.parseInt(firstHex.substring(3, 5), 16);
            int g1 = Integer.parseInt(firstHex.substring(5, 7), 16);
            int b1 = Integer.parseInt(firstHex.substring(7), 16);

            int a2 = Integer.parseInt(secondHex.substring(1, 3), 16);
            int r2 = Integer.parseInt(secondHex.substring(3, 5), 16);
            int g2 = Integer.parseInt(secondHex.substring(5, 7), 16);
            int b2 = Integer.parseInt(secondHex.substring(7), 16);

            // Blend the components
            int a = (int) ((a2 - a1) * ratio + a1);
            // Each channel moves linearly from the first colour toward the second, and the int
            // cast truncates. For example, r1 = 16, r2 = 32 and ratio 0.25 give 4 + 16 = 20, which
            // is 0x14.
            int r = (int) ((r2 - r1) * ratio + r1);
            int g = (int) ((g2 - g1) * ratio + g1);
            int b = (int) ((b2 - b1) * ratio + b1);

            // Convert back to hex
            return "#" + padHex(a) + padHex(r) + padHex(g) + padHex(b);
        }

        /**
         * A one-digit value gets a leading zero so each channel keeps two characters; 5 gives "05"
         * and 200 gives "c8".
         */
        public static String padHex(int value) {
            String hex = Integer.toHexString(value);
            return hex.length() == 1 ? "0" + hex : hex;
        }

        /**
         * Scales only the alpha byte and leaves RGB unchanged. Alpha 0xff with 0.5 gives 127.5,
         * which truncates to 127 (0x7f).
         */
        public static int scaleAlpha(int originColor ,float alphaPrecentage){
            String originHex = toHex(originColor);
            int a1 = Integer.parseInt(originHex.substring(1, 3), 16);
            int r1 = Integer.parseInt(originHex.substring(3, 5), 16);
            int g1 = Integer.parseInt(originHex.substring(5, 7), 16);
            int b1 = Integer.parseInt(originHex.substring(7), 16);

            int a = (int) (alphaPrecentage * a1);

            return Color.parseColor("#" + padHex(a) + padHex(r1) + padHex(g1) + padHex(b1));
        }

        /**
         * Unlike getPrimaryColorRaw, a theme without clr13_primary yields the disabled colour here
         * instead of transparent; extractColor uses this getter as its fallback.
         */
        public static int getPrimaryColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            // The getDisabledColor() fallback is evaluated on every call, opening a second
            // TypedArray even when the primary colour exists.
            int primary = themeArray.getColor(R.styleable.ThemeAttrs_clr13_primary, getDisabledColor());
            themeArray.recycle();
            return primary;
        }

        /**
         * This getter and the background, surface, secondary and tertiary getters below also fall
         * back to the disabled colour. The getters from getPrimaryColorRaw onward fall back to
         * transparent.
         */
        public static int getAccentColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr14_accent, getDisabledColor());
            themeArray.recycle();
            return color;
        }

        public static int getBackgroundColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr04_background, getDisabledColor());
            themeArray.recycle();
            return color;
        }

        public static int getSurfaceColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr05_surface, getDisabledColor());
            themeArray.recycle();
            return color;
        }

        public static int getSecondaryColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr02_secondary, getDisabledColor());
            themeArray.recycle();
            return color;
        }

        public static int getTertiaryColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr03_tertiary, getDisabledColor());
            themeArray.recycle();
            return color;
        }

        public static int getPrimaryColorRaw(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int primary = themeArray.getColor(R.styleable.ThemeAttrs_clr13_primary, Color.TRANSPARENT);
            themeArray.recycle();
            return primary;
        }

        public static int getNormalColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr00_normal, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        public static int getTintColorLight(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr11_tint_light, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        public static int getTintColorDark(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr09_tint_dark, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        /**
         * Falls back to transparent. Every disabled-colour fallback above ends here, so a theme
         * without clr08_disabled makes those getters return transparent for a missing attribute.
         */
        public static int getDisabledColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr08_disabled, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        /**
         * Reads clr00_normal, the same as getNormalColor.
         */
        public static int getOnPrimaryColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr00_normal, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        /**
         * Reads clr01_on_accent, the colour createThemeStateDrawable uses for the pressed state.
         */
        public static int getOnAccentColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr01_on_accent, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        public static int getTextColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID", R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr06_text, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }

        public static int getHintTextColor(){
            int mainTheme = SettingsStore.getInstance().getInt("THEME_ID",R.style.ThemePlain) ;
            TypedArray themeArray = MainApp.getInstance().obtainStyledAttributes(mainTheme,R.styleable.ThemeAttrs);
            int color = themeArray.getColor(R.styleable.ThemeAttrs_clr07_hint_text, Color.TRANSPARENT);
            themeArray.recycle();
            return color;
        }
    }



    /**
     * Maps SwatchType to the matching Palette getter. Each getter can return null when the palette
     * has no such swatch, and both callers below check for that.
     */
    public static Palette.Swatch selectSwatch(Palette palette, SwatchType swatchType) {
        switch (swatchType) {
            case Vibrant:
                return palette.getVibrantSwatch();
            case VibrantDark:
                return palette.getDarkVibrantSwatch();
            case VibrantLight:
                return palette.getLightVibrantSwatch();
            case Muted:
                return palette.getMutedSwatch();
            case MutedDark:
                return palette.getDarkMutedSwatch();
            case MutedLight:
                return palette.getLightMutedSwatch();
            default:
                return palette.getMutedSwatch();
        }
    }

    /**
     * Palette's builder generates the palette off the calling thread and hands it to onGenerated
     * later. If the swatch is missing, only an error is logged and the callback is not called, so
     * callers must not wait for it; a null callback is skipped.
     */
    public static void extractSwatchColor(Bitmap bitmap, final SwatchType type, final SwatchCallback callback){
        new Palette.Builder(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                Palette.Swatch swatch = selectSwatch(palette, type);
                if(swatch == null){
                    Logger.error("TAG","获取主色失败！swatch为空");
                    return;
                }

                if(callback != null){
                    callback.onSwatchColor(swatch.getRgb());
                }
            }
        });
    }

    public static int extractColor(Bitmap bitmap, final SwatchType type){
        // The synchronous generate does the colour extraction on the calling thread and blocks it
        // until done.
        Palette.Swatch swatch = selectSwatch(new Palette.Builder(bitmap).generate(), type);
        // A picture without that swatch, e.g. a grey one, gives the theme's primary colour.
        return swatch == null ? ColorUtil.getPrimaryColor() : swatch.getRgb();
    }

    /**
     * Returns a fresh array on each call, equal to uniformCorners(defaultRadius), so a caller may
     * change it without affecting other drawables.
     */
    public static float[] defaultCorners() {
        float radius = defaultRadius;
        return new float[]{radius , radius , radius , radius , radius, radius, radius, radius};
    }

    /**
     * Six Palette profiles: vibrant and muted, each in normal, dark and light.
     */
    public enum SwatchType{
        Vibrant,VibrantDark,VibrantLight,Muted,MutedDark,MutedLight
    }

    /**
     * Receives the chosen swatch's getRgb value; it is called only when extractSwatchColor finds
     * that swatch.
     */
    public static interface SwatchCallback{
        public void onSwatchColor(int color);
    }

    /**
     * Recolours a bitmap by drawing it through a SRC_IN PorterDuff filter. SRC_IN keeps the
     * bitmap's alpha mask and replaces the colour of its pixels with tintColor.
     */
    public static final class TintedBitmapDrawable extends BitmapDrawable {

        private int tintColor;
        /**
         * Cached Color.alpha(tintColor); set by each constructor and by setTint, and written into
         * the paint alpha whenever the filter is installed.
         */
        private int tintAlpha;

        public TintedBitmapDrawable(Resources res, Bitmap bitmap, int color) {
            super(res, bitmap);
            this.tintColor = color;
            this.tintAlpha = Color.alpha(tintColor);
        }

        /**
         * Decodes the resource itself; createTintedStateDrawable builds one of these per state.
         */
        public TintedBitmapDrawable(Resources res, int normalIconResId, int color) {
            super(res, BitmapFactory.decodeResource(res, normalIconResId));
            this.tintColor = color;
            this.tintAlpha = Color.alpha(tintColor);
        }

        @Override
        public void setTint(int color) {
            // Only updates the fields and keeps no tint list. The filter of the old color is
            // dropped, so the next draw installs one with the new color.
            tintColor = color;
            tintAlpha = Color.alpha(tintColor);
            getPaint().setColorFilter(null);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Paint mPaint = getPaint();
            // The filter is installed on the first draw, and again after setTint, only if none is
            // set. A filter set through setColorFilter therefore takes precedence over the tint.
            if (mPaint.getColorFilter() == null) {
                mPaint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                mPaint.setAlpha(tintAlpha);
            }
            super.draw(canvas);
        }

        /**
         * Tints through DrawableCompat instead of this class. wrap returns a drawable that accepts
         * setTintList on older platform levels too, and the single-colour list applies the same
         * colour in every state.
         */
        public static Drawable tintResource(Resources resource, int drawableId, int color) {
            Drawable drawable = DrawableCompat.wrap(resource.getDrawable(drawableId));
            DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
            return drawable;
        }
    }
}
