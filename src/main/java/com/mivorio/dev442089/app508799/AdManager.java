package com.mivorio.dev442089.app508799;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the ad service is not rebuilt; every method is a no-op.
 */
public final class AdManager {

    /**
     * Does nothing: no ad is requested and adLayout is left unchanged.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
