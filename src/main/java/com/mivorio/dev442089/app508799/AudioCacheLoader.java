package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map file of the app's private files into a new map, registers it with
 * AudioCacheService under the file name and then broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. MERGE_AND_DELETE is echoed for the service.
 */
public class AudioCacheLoader extends IntentService {

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Try-with-resources closes the stream even when readFrom throws.
     */
    static void readMap(File file, AudioCacheMap cacheMap) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            cacheMap.readFrom(in);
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
        // The flag defaults to false and is only echoed back in the broadcast, whatever the
        // outcome.
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.MERGE_AND_DELETE", false);
        String action;

        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            action = "com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            // A fresh map with the default size and no delete listener. If the read fails, it is
            // discarded and never registered.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                readMap(file, cacheMap);
                // The map is registered before LOADED is sent, since the service takes it from
                // the registry when the broadcast arrives.
                AudioCacheService.putCacheMap(filename, cacheMap);
                action = "com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                // On a read error nothing is registered, so the receiver finds no map under this
                // name.
                e.printStackTrace();
                action = "com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.ERROR";
            }
        }

        // Every outcome broadcasts and carries the file name and merge flag back, so the receiver
        // can tell which request finished.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
