package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the given file name into the app's private
 * files and broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes into "filename.tmp" first, which then replaces the file, so a failed write leaves the
     * previous file whole.
     */
    static void writeMap(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // The temp file sits next to the target; for example, "cache.map" is first written as
        // "cache.map.tmp".
        File tempFile = context.getFileStreamPath(filename + ".tmp");
        // Try-with-resources closes the stream, flushing the buffer, before the rename, so the
        // renamed file holds the full data.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
            cacheMap.writeTo(out);
        }
        // If the rename fails, the .tmp file stays on disk and the earlier file is left as it was.
        if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + tempFile);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
        // Only a completed write changes this to SAVED.
        String action = "com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.ERROR";

        // writeTo holds the map's lock for the whole write, so the file is one consistent
        // snapshot, even while the service keeps using the map.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                writeMap(this, filename, cacheMap);
                action = "com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Unlike the loader's broadcast, this one carries no MERGE_AND_DELETE extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
