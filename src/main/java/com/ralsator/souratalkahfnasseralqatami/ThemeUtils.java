package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

//*****************************************************************************
//
// Colours and resource ids resolved from the current theme and its
// attributes.
//
//*****************************************************************************

public final class ThemeUtils {

    // The application context, kept by the first screen for getStyleColor.

    private static Context appContext;

    private ThemeUtils() {
    }

    /**
     * Keeps the application context rather than the screen, so the static field holds no activity;
     * calls after the first change nothing.
     */
    static void init(Context context) {
        if (appContext == null)
            appContext = context.getApplicationContext();
    }

    // The colour an attribute of the context's theme gives; 0 when unset.

    public static int getAttributeColor(Context context, int attr) {
        return firstColor(context.getTheme().obtainStyledAttributes(new int[] { attr }), 0);
    }

    // The resource id (e.g. a style) an attribute of the context's theme names;
    // 0 when unset.

    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; resourceId is 0 when
        // that value is a literal, such as a plain colour.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // The primary text colour of the context's theme; -1 when unset.

    public static int getTextColor(Context context) {
        return firstColor(context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary }), -1);
    }

    // The secondary text colour of the context's theme, or the fallback.

    public static int getSecondaryTextColor(Context context, int fallback) {
        return firstColor(context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary }), fallback);
    }

    // The attribute itself when the context's theme sets it, else 0.

    public static int resolveAttribute(Context context, int attr) {
        // Gives back the attribute id, not what it resolves to; resolveStyle gives the style.
        return getAttributeResourceId(context, attr) != 0 ? attr : 0;
    }

    // The style that a theme attribute names.

    public static int resolveStyle(Context context, int attr) {
        return getAttributeResourceId(context, attr);
    }

    // The primary text colour a style gives, resolved in the application's
    // theme; -1 when unset.

    public static int getStyleColor(int styleId) {
        // Throws a NullPointerException until init has run, since appContext is still null.
        return firstColor(appContext.getTheme().obtainStyledAttributes(styleId, new int[] { android.R.attr.textColorPrimary }), -1);
    }

    // The colour of the one attribute asked for, or the fallback; frees the array.

    private static int firstColor(TypedArray a, int fallback) {
        // The colour is read before recycle, because the array must not be used after it is
        // recycled.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
