package com.mivorio.dev442089.app508799;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
public final class TimeFormatter {

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour; a negative time gives "0:00".
     */
    public static String format(long ms) {
        // For example, 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05".
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
