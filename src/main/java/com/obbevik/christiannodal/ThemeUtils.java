/*
 * Looks up single theme attributes through obtainStyledAttributes, each call reading one attribute
 * into a TypedArray, and wraps a context in another theme.
 */
package com.obbevik.christiannodal;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or 0 when it has none.
     */
    public static int getAttrColor(Context context, int attr) {
        // Index 0 of the TypedArray is the one attribute asked for; a missing attribute yields the
        // default 0, which is also fully transparent black.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        // recycle hands the array back to the framework for reuse, so the value is copied out
        // first and the array is not touched afterwards.
        values.recycle();
        return color;
    }

    /**
     * The resource id the theme gives the attribute (for example a theme reference), or 0 when it
     * has none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The context with the theme applied over its own.
     */
    public static Context wrapWithTheme(Context context, int themeResId) {
        // Attributes that the given theme does not set still resolve from the wrapped context's
        // own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, or 0 when it has none.
     */
    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when it has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        // Unlike getAttrColor, this lets the caller pick the value used when the theme has no
        // secondary text colour.
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
