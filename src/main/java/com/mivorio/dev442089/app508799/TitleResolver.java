package com.mivorio.dev442089.app508799;

import android.content.Context;

/**
 * Finds the title the screens share under: a string resource, else the app's label.
 */
public final class TitleResolver {

    /**
     * Returns the resource id of the app's label (0 when the label is no resource).
     */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int resId) {
        // A resId of zero or less means no resource, so the label is used, which may be a plain
        // string.
        if (resId > 0)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
