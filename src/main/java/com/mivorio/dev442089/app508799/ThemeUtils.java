package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme: resource ids and colours of theme attributes, and a
 * context that wears another theme.
 */
public final class ThemeUtils {

    /**
     * Returns the resource id the attribute points to in the context's theme, or 0 if it is unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than another
        // attribute.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * This gives 0 when the theme sets no primary text colour.
     */
    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The fallback is returned when the theme sets no secondary text colour.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Returns the colour of the attribute in the context's theme (the default colour of a colour
     * state list), or 0 if it is unset.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The requested attribute sits at index 0 of the array. Recycle it once read, as typed
        // arrays are pooled.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
