package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev442089.app508799.CacheItem.CacheItemState;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache map file that is not the service's current one: the map
 * (registered, else read from its file, else new) gets the item pinned with its file name and
 * DOWNLOADED, and is saved. SAVED carries all the request's extras; ERROR carries the KEY.
 */
public class AudioCacheUpdater extends IntentService {

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The update stores only the file name from PATH, so PATH must end in the cached file's
        // name.
        String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.PATH");

        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A map the service has registered is updated in place. Otherwise a new map at the
            // default size is filled from the file first, so saving does not drop the entries
            // already stored there.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    AudioCacheLoader.readMap(file, cacheMap);
                }
            }

            // Only the last path segment is kept: ".../audio/abc.mp3" is stored as "abc.mp3".
            cacheMap.setItemName(key, new File(path).getName());
            cacheMap.setItemFlag(key, true);
            cacheMap.setItemState(key, CacheItemState.DOWNLOADED);
            // The map is written before SAVED is sent, so receivers of SAVED find the file already
            // updated.
            AudioCacheSaver.writeMap(this, filename, cacheMap);

            broadcastIntent.setAction("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.KEY", key);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
