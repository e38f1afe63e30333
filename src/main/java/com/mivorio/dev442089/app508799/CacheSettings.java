package com.mivorio.dev442089.app508799;

import android.os.Environment;

/**
 * Cache settings; the app has no settings screen, so they follow the external storage.
 */
public final class CacheSettings {

    public static boolean isCachingEnabled() {
        // Caching is off whenever the external storage is not mounted read-write, for example when
        // it is read-only or removed.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isResumeQueuedEnabled() {
        return true;
    }

    public static String getCacheDirectory() {
        // The path ends in a slash, so a file name can be appended directly.
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev442089.app508799/files/audio/";
    }
}
