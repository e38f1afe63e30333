/*
 * Keeps the app's map of downloaded audio files in a background service and drives the helper
 * services around it. It starts FileDownloader for each queued URI, AudioCacheSaver and
 * AudioCacheLoader to write and read a map under a file name, and AudioCacheUpdater to record
 * downloads made for a map that is not current. The helpers' result broadcasts arrive through four
 * inner receivers. Those receivers turn them into item-state changes, foreground-notification
 * bookkeeping and this service's own AudioCache broadcasts. The shared state is the current map
 * and its file name, the in-flight save and load names, the pending-download set and the
 * active-download counter. Maps are also kept by name in a static registry that outlives any one
 * service instance.
 */
package com.mivorio.dev442089.app508799;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev442089.app508799.CacheItem.CacheItemState;
import com.mivorio.dev442089.app508799.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the CacheClient handed out through onBind. Its item accessors read and write
 * whichever map is current at the moment of the call, so a client sees the switch as soon as
 * setCurrentFile or a load replaces currentCache.
 */
public class AudioCacheService extends Service implements CacheClient {

    /**
     * Name under which the current map is saved and loaded; empty until a file is set. Download
     * requests carry it so their result broadcasts can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * A name waiting for a load. A terminal saver broadcast hands it to startLoader and clears it;
     * a load started or finished for the same name also clears it.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight, or empty. startSaving refuses a second save under the same name
     * until the saver's SAVED, CANCELLED or ERROR broadcast for it clears this.
     */
    private String savingFile;
    /**
     * Name of the ordinary load in flight, or empty. startLoader refuses the same name again until
     * a LOADED, CANCELLED, ERROR or FILE_NOT_FOUND result for it clears this. Merge loads never
     * set it.
     */
    private String loadingFile;
    /**
     * Wall-clock millis of the last item-state change or completed load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when the saver confirms the save named in savingFile, not when a save is started.
     */
    private long lastSaveTime;
    /**
     * Number of started downloads holding the foreground notification. Each handler that ends a
     * pending download lowers it and clamps it at zero. At zero the service saves if anything
     * changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * First constructor argument of every AudioCacheMap this service creates, read through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry of maps by file name, shared by every instance in the process. putCacheMap
     * creates it lazily as a ConcurrentHashMap, so it stays null until the first map is stored and
     * readers check for that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys of downloads this service still waits on. It is created lazily and set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Given to each map this service builds or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast carrying the formatted path. It is declared
     * above currentCache because Java runs field initializers in textual order, so the map built
     * there receives this listener rather than null.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            }
            else {
                String message = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Starts as an unnamed map, so items can gather before a file is set. setCurrentFile later
     * merges them into the first named map. onCreate replaces this map if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Built once by getNotificationBuilder and reused. Each build therefore carries the content
     * text and progress last set on it until queueDownload or a PROGRESS update changes them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional extra listener. It receives every status change after the broadcast and is called
     * only when set.
     */
    private StatusListener listener;

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until a later save is confirmed. It then announces the key and the
     * state's enum name as a STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status changed event
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev442089.app508799.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev442089.app508799.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Assigned in onCreate and used for every broadcast and receiver in this class.
     * LocalBroadcastManager delivers only inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, so clients call the CacheClient
     * methods directly on the running service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map with the status listener is
     * current, and registers the four receivers. Each receiver is created only while its field is
     * null, so a repeated call does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. This channel is low importance, hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // Without this listener, status changes would be neither broadcast nor stamped into
        // lastChangeTime, so nothing would ever count as unsaved and saveIfChanged would never
        // write.
        currentCache.statusListener = statusListener;

        // We need to monitor finishing downloads
        if (downloaderReceiver == null) {
            // Downloader start, progress and end broadcasts. FileDownloaderReceiver handles them.
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev442089.app508799.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, statusFilter);
            }
        }

        // We need to monitor finishing saves
        if (saverReceiver == null) {
            // Saver results. AudioCacheSaverReceiver matches them against savingFile.
            IntentFilter saveFilter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                savingFile = "";
            }
        }

        // We need to monitor files being loaded
        if (loaderReceiver == null) {
            // Loader results, for both ordinary loads and loads started by loadAndMerge.
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }

        // We want to receive when the updater has set download success
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater. It is sent downloads that finished for a cache file
            // other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing here beyond starting the
     * service. START_NOT_STICKY means Android does not recreate the service after killing it
     * unless start intents are still waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev442089.app508799.AudioCache.action.START")) {
        }

        else if (action.equals("com.mivorio.dev442089.app508799.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save is skipped when no status change or load happened
            // after the last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        else if (action.equals("com.mivorio.dev442089.app508799.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");

            // Same fallback as for saving. startLoader then drops the request if the name is empty
            // or already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        }

        else if (action.equals("com.mivorio.dev442089.app508799.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is the PendingIntent fired when this download completes; OVERWRITE
            // only skips the already-cached shortcut in queueDownload.
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoPlayIntent);
        }

        else if (action.equals("com.mivorio.dev442089.app508799.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");

            // The boolean result is ignored here. A key with no cached file simply does nothing.
            removeCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes Android call onRebind rather than onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers before saveIfChanged. The final save started here therefore
     * completes without this instance hearing its result or updating lastSaveTime.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Maps can stay in the static registry after this service is gone. Clearing their
        // listeners stops them from calling back into a destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Sent for the current map directly from the downloader receiver. For downloads recorded by
     * the updater, the updater receiver sends it instead.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries neither a message nor a key, only an empty FILE extra. Saver and loader failures use
     * it, as do downloader errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a readable message tied to a cache key, used for failed deletes.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners a requested URI needs no download because its file already exists at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called once for every download that is actually started. The counter rises by one each time.
     * Because startForeground always uses the same id, one notification remains and its content is
     * replaced.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lazily built so the channel-less compat builder is created only when a download first needs
     * it. Ongoing and alert-once keep progress updates from sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null-safe: false for a null key, and false while no download is pending because the set is
     * null then.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Saves the current map under any given name; startSaving also registers the map under that
     * name.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Writes the current map under currentFile only if something changed since the last confirmed
     * save. startSaving skips it while currentFile is empty.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaving(currentFile, currentCache);
        }
    }

    /**
     * Makes the map registered under key current. If none is registered, a fresh empty map is
     * created, registered under the key and filled by starting the loader. An existing registered
     * map gets this service's listeners back. With merge set, the entries of the map being left
     * are merged into it first. currentFile is set last, after currentCache already points at the
     * new map.
     */
    private void setCurrentKey(String key, boolean merge) {
        AudioCacheMap registeredMap = AudioCacheService.getCacheMap(key);
        if (registeredMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.putCacheMap(key, currentCache);

            startLoader(key);
        }
        else {
            registeredMap.deleteListener = deleteCallback;
            registeredMap.statusListener = statusListener;
            if (merge && currentCache != null && registeredMap != currentCache) {
                registeredMap.mergeFrom(currentCache);
            }
            currentCache = registeredMap;
        }
        currentFile = key;
    }

    /**
     * Used before switching files. It registers the map under the name being left and saves it, so
     * a later switch back finds it in the registry without waiting for a load.
     */
    private void reloadCurrent() {
        // Store the current cache map under its name and save it.
        AudioCacheService.putCacheMap(currentFile, currentCache);

        saveCache(currentFile);
    }

    /**
     * Ignores empty names and the name already loading, so repeated requests start the loader only
     * once. The name is recorded before startService so AudioCacheLoaderReceiver can match the
     * result. A matching pendingFile is cleared because its load is now under way.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);

            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Starts one save per name at a time. The intent carries only the file name; the map itself is
     * published in the static registry under that name just before the saver starts. Example:
     * saving "a" while savingFile is "a" does nothing until the saver reports back.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
            savingFile = filename;
            // A plain start: the app targets SDK 25, which has no limits on starting a service
            // from the background.
            startService(saveIntent);
        }
    }

    /**
     * ArraySet keeps a duplicate key only once, so adding an already pending URI changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. Example:
     * putCacheMap("a", null) drops "a" from the registry if present and otherwise only creates the
     * registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for null or empty names, before any map has been stored, and for names never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Example: a change stamped at 1000 ms and a save confirmed at 1200 ms give false. A later
     * change at 1300 ms gives true again. Both sides use System.currentTimeMillis.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Plain download without overwrite or autoplay, returning queueDownload's result.
     */
    public final boolean downloadFile(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file present, or a
     * download was started. It returns false for an empty URI, with no current map, or with
     * caching disabled. An existing cached file is reported as READY with ALREADY_IN_CACHE instead
     * of being downloaded again.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.hasCachedFile(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                // A cached entry whose file has vanished from disk falls through and is downloaded
                // again.
                if (new File(toPath).exists()) {
                    currentCache.setItemState(fromUri, CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);

                    return true;
                }
            }

            // With caching disabled, nothing is started and the method returns false.
            if (CacheSettings.isCachingEnabled()) {
                // Shown and counted only for a download that is started, whose result releases it
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setItemState(fromUri, CacheItemState.QUEUED);
                // Creates the cache directory if needed. mkdirs returns false when the directory
                // already exists, so its result is not checked.
                new File(currentCache.getDirectory()).mkdirs();
                String fileName = currentCache.getUnusedFileName(fromUri);

                // The file name is stored in the map before the downloader starts, so the item
                // already carries it when the DOWNLOADING and DOWNLOADED broadcasts arrive.
                currentCache.setItemName(fromUri, fileName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of the downloader's
                // broadcasts with currentFile to decide whose download ended. If the current file
                // changes meanwhile, the result goes to AudioCacheUpdater instead.
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only bypasses the cached-file check above. The downloader
                // itself is always told not to overwrite.
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev442089.app508799.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(downloadIntent);
                // Recorded after the start, so a second request for the same URI returns early at
                // the top of this method.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a CANCEL request. The downloader's CANCELLED
     * broadcast later marks the item and releases the foreground counter.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItemState status = currentCache.getItemState(fromUri);

            if (status == CacheItemState.QUEUED || status == CacheItemState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev442089.app508799.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns false when the map is missing, the key is empty, caching is disabled or no file is
     * cached for the key. Otherwise it returns true, even if the stored path is empty and nothing
     * is touched.
     */
    public final boolean removeCachedFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && CacheSettings.isCachingEnabled() && currentCache.hasCachedFile(key)) {
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File fileToDelete = new File(path);
                if (fileToDelete.exists()) {
                    // The callback runs when the task reports back. It updates whichever map is
                    // current at that moment: it clears the item's flag, resets it to READY and
                    // broadcasts DELETED, or reports an error with the path.
                    DeleteTask deleteTask = new DeleteTask(new DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                currentCache.setItemFlag(key, false);
                                currentCache.setItemState(key, CacheItemState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, message);
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // A file already gone from disk needs no task. The item is reset at once, and
                    // no DELETED broadcast is sent.
                    currentCache.setItemFlag(key, false);
                    currentCache.setItemState(key, CacheItemState.READY);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Records a name under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". For example, "cache2" is stored as notfound_cache2 = true. apply writes
     * in the background. loadAndMerge skips names marked here, so a merged or missing file is not
     * loaded again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for null or empty names and for names never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Each CacheClient method below delegates to the current map. Once onDestroy has cleared it,
     * they return a neutral value instead: an empty item, false or an empty string, or they do
     * nothing.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String key) {
        return currentCache != null && currentCache.containsItem(key);
    }

    @Override
    public final boolean hasCachedFile(String key) {
        return currentCache != null && currentCache.hasCachedFile(key);
    }

    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getItemName(String key) {
        if (currentCache != null) {
            return currentCache.getItemName(key);
        }
        return "";
    }

    @Override
    public final void setItemState(String key, CacheItemState status) {
        if (currentCache != null) {
            currentCache.setItemState(key, status);
        }
    }

    @Override
    public final void setItemInt(String key, int value) {
        if (currentCache != null) {
            currentCache.setItemInt(key, value);
        }
    }

    @Override
    public final void setItemIntState(String key, int value, CacheItemState status) {
        if (currentCache != null) {
            currentCache.setItemIntState(key, value, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, value);
        }
    }

    /**
     *
     * @param filename The name of the file whose cached items become the current ones
     */
    public final void setCurrentFile(String filename) {
        // Switching to the current name does nothing. If no file was set yet, the unnamed map's
        // entries are merged into the new one. Otherwise the old map is first registered and saved
        // under its own name, then the new one is adopted without merging, so entries stay with
        // their own file.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile)) {
                    // Nothing to do here
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentKey(filename, true);
                    return;
                }
                reloadCurrent();
            }

            setCurrentKey(filename, false);
        }
    }

    /**
     *
     * @param filename The name of the file whose cached items are loaded and merged into the current set
     */
    public final void loadAndMerge(String filename) {
        // Skipped for names marked not found and for the current file itself. The loader is
        // started directly, without loadingFile, and with MERGE_AND_DELETE. The LOADED handler
        // then folds that file into the current one and deletes the file.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
            cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename);
            cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.MERGE_AND_DELETE", true);
            startService(cacheIntent);
        }
    }

    /**
     * Handles the downloader's broadcasts for all downloads, including those that belong to a
     * cache file other than the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String intentFile = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the file that is current now. A
            // download queued before a file switch arrives with the old name.
            final boolean forCurrentFile = intentFile != null && intentFile.equals(currentFile);

            if ("com.mivorio.dev442089.app508799.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");

                // A download for another map is still tracked here if its URI also exists in the
                // current map.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.TO_PATH");
                    currentCache.setItemState(fromUri, CacheItemState.DOWNLOADING);
                    // Added here as well, so a download this instance did not queue is treated as
                    // pending when it ends.
                    addPendingDownload(fromUri);

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri)
                            .putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", toPath));
                }
            }

            if ("com.mivorio.dev442089.app508799.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download of another cache file plays and is announced once the updater has
                    // recorded it there, so not here as well
                    final boolean toUpdater = !forCurrentFile && intentFile != null && !intentFile.isEmpty();

                    // Marks the item as downloaded in the current map when it belongs there, then
                    // releases the foreground state.
                    if (forCurrentFile || currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.TO_PATH");

                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItemState.DOWNLOADED);

                        if (!toUpdater && intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only a download of the current file or one still queued here holds the foreground state
                        boolean wasPending = forCurrentFile || isPendingDownload(fromUri);

                        // Removing the key here means the updater's SAVED for the same key later
                        // finds it not pending and only broadcasts DOWNLOADED.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast download success event
                        if (!toUpdater) broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads running, the counter is 2. The first
                        // completion leaves 1 and keeps the notification. The second reaches 0,
                        // saves if changed and removes the notification with stopForeground(true).
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // We need to copy the information to the cached map we're waiting for
                    if (!forCurrentFile) {
                        // A download for another non-empty cache file is forwarded with all of the
                        // downloader's extras plus the cache name, KEY and PATH. This happens
                        // whether or not the current map also held the URI.
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.TO_PATH");
                        if (intentFile != null && !intentFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            // Send to updater service
                            Intent updateIntent = new Intent("com.mivorio.dev442089.app508799.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUDIO_CACHE_FILENAME", intentFile);
                            updateIntent.putExtra("com.mivorio.dev442089.app508799.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev442089.app508799.extra.PATH", toPath);
                            startService(updateIntent);
                        }
                    }

                }

                return;
            }

            // Shows the file name and byte progress in the shared notification. Progress
            // broadcasts for unknown URIs are ignored.
            if ("com.mivorio.dev442089.app508799.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.containsItem(fromUri))) {

                    long bytesSoFar = intent.getLongExtra("com.mivorio.dev442089.app508799.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev442089.app508799.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.TO_PATH");
                    if (path != null) {
                        // Keeps only the last path segment. Example: "/data/cache/a.mp3" becomes
                        // "a.mp3"; without a forward slash, "dir\b.mp3" becomes "b.mp3".
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            path = path.substring(pos + 1);
                        }
                    }
                    else {
                        path = "";
                    }
                    // Missing byte counts default to 0. The notification uses the same id as
                    // startForeground, so this replaces the foreground notification rather than
                    // adding one.
                    Notification updatedNotification = getNotificationBuilder().setContentText(path)
                            .setProgress((int) totalBytes, (int) bytesSoFar, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, updatedNotification);
                }

                return;
            }

            // Marks the item CANCELLED. Only downloads for the current file or ones still pending
            // release the counter, which mirrors the completion path.
            if ("com.mivorio.dev442089.app508799.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.containsItem(fromUri))) {

                    currentCache.setItemState(fromUri, CacheItemState.CANCELLED);

                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Marks the item ERROR and forwards the downloader's message if it has one; otherwise
            // it sends the generic error broadcast. The counter is then released as on completion.
            if ("com.mivorio.dev442089.app508799.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || currentCache.containsItem(fromUri))) {

                    currentCache.setItemState(fromUri, CacheItemState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(error);
                    }
                    else {
                        broadcastError();
                    }

                    if (forCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFile, so a late result for another save is
     * ignored. Every terminal result clears savingFile and starts the load held in pendingFile, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime, which makes hasUnsavedChanges
                    // false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev442089.app508799.extra.FILENAME", filename));

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }

                return;
            }

            // A cancelled save leaves lastSaveTime unchanged, so the map still counts as unsaved.
            if ("com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }

                return;
            }

            // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged tries
            // again.
            if ("com.mivorio.dev442089.app508799.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Distinguishes merge loads, marked by MERGE_AND_DELETE, from ordinary loads of the current
     * file. Merge loads are not matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.MERGE_AND_DELETE", false);
                    boolean success = false;

                    // The loaded map becomes current under currentFile. The entries of the
                    // previous current map are merged into it first. The source file is then
                    // deleted, marked not found and dropped from the registry, so it is never
                    // merged twice.
                    if (mergeAndDelete) {

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cachedMap = getCacheMap(filename);
                            if (cachedMap != null) {
                                if (cachedMap != null) {
                                    cachedMap.deleteListener = deleteCallback;
                                    cachedMap.statusListener = statusListener;

                                    // Merging into the loaded map, then adopting it, keeps the
                                    // union of both under the current name.
                                    if (cachedMap != currentCache && currentCache != null) {
                                        cachedMap.mergeFrom(currentCache);
                                    }

                                    currentCache = cachedMap;
                                    putCacheMap(currentFile, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete's outcome is not reported.
                                final File oldFile = getFileStreamPath(filename);
                                final String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    DeleteTask deleteTask = new DeleteTask(new DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        // A merge changes the current map, so lastChangeTime is stamped and the
                        // next saveIfChanged writes the merged result.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {

                        // Ordinary loads count only for the current file. A result for a name that
                        // is no longer current is dropped and loadingFile stays set. setCurrentKey
                        // adopts the registered map, merging in the current map's entries if it is
                        // a different object.
                        setCurrentKey(filename,true);

                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // Just mark anything as changed to ensure we save the merged data
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }

                return;
            }

            // Clears the in-flight load only when the cancelled name is the one loading.
            if ("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);

                    loadingFile = "";
                }

                return;
            }

            // For a merge load, the name is marked so loadAndMerge never asks for it again. For an
            // ordinary load, the error is reported only if the name is the one loading.
            if ("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }

                return;
            }

            // Merge-load errors are dropped silently and the name is not marked, so a later
            // loadAndMerge may try again.
            if ("com.mivorio.dev442089.app508799.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";
                }

                return;
            }
        }
    }

    /**
     * Handles results of recording a download in a cache file other than the current one. Only
     * downloads still pending here release the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.PATH");

                    // Autoplay for downloads handed to the updater fires here, because the
                    // downloader receiver skipped it for them.
                    if (intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // We're only interested in doing something if the file was in the queue
                    if (isPendingDownload(key)) {
                        // Releases the download exactly like the downloader receiver does, then
                        // announces it.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast download success event
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending means the downloader receiver already released it. Only the
                        // DOWNLOADED broadcast it skipped is sent here.
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            // A cancelled update only releases the download if it is still pending; nothing is
            // broadcast.
            if ("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.KEY");
                if (key != null && key.length() > 0) {

                    // We're only interested in doing something if the file was in the queue
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // A failed update is handled like a cancelled one: no broadcast, only the counter and
            // pending set change.
            if ("com.mivorio.dev442089.app508799.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.KEY");
                if (key != null && key.length() > 0) {

                    // We're only interested in doing something if the file was in the queue
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
