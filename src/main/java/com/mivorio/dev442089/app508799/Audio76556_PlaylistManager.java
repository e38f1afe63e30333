/*
 * Runs playlist work off the main thread: each intent sent to this IntentService is handled in
 * turn on its worker thread, and onHandleIntent routes it to load a playlist file, expand the
 * current playlist with tracks from string-array resources, or save it. Every step records a
 * PlaylistStatus both in a field and in shared preferences, where the static helpers read it, and
 * reports its outcome as a local broadcast. The static currentPlaylist carries a loaded result
 * into later expand and save requests, and AudioService hears of each loaded or expanded playlist.
 * A cancel intent is acted on in onStartCommand, which sets flags that the worker thread checks
 * after loading or expanding.
 */
package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio76556_PlaylistManager extends IntentService {
    /**
     * Action strings are built from this prefix and matched with equals in onHandleIntent and
     * onStartCommand, so senders must use these constants exactly.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app508799.Audio76556.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev442089.app508799.Audio76556.PlaylistManager.broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * BROADCAST_ERROR carries EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when the failing step knows them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * The saved broadcast action is private, so classes outside this one have no constant to
     * register for it.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String EXTRA_FILENAME = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private, yet it is put on loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS";

    /**
     * The preferences file holds the last status under PREF_STATUS, so code without a service
     * instance can read it through the static helpers.
     */
    public static final String PREFS_NAME = "com.mivorio.dev442089.app508799.Audio76556.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written only through setStatus; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Each of these two fields holds the job the worker is currently running, so onStartCommand
     * and onDestroy on the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Static so the playlist outlives one service instance, since IntentService stops once its
     * queue is empty; expand and save both start from it.
     */
    private static volatile Playlist currentPlaylist = null;

    public Audio76556_PlaylistManager() {
        super("Audio76556_PlaylistManager");
    }

    /**
     * Sends max age 0, which loadPlaylist treats as no age limit, so a cached file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio76556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Takes the time before opening, then compares it with the file's stored timestamp: now
     * 90000000 and timestamp 1000000 give age 89000000, over the one-day default, so the status is
     * STALE and null is returned. A future timestamp gives a negative age, also STALE, unless
     * maxAgeMillis is 0 or less. A playlist comes back only with FRESH.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // When the loader was cancelled without failing, no status is set here, leaving
                // LOADING for onHandleIntent to replace after its cancel check.
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long age = now - fileLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper; it is
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other code seed the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; without them, or when save throws, it
     * ends in ERROR_SAVING with an error broadcast carrying the filename. On success it returns
     * early after SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            // SAVING is set before the new loader is assigned, so onDestroy does not mark this
            // loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference change together, before any broadcast reads
     * status.name().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String pref,
                                PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the static readers see the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null; only non-null ones become extras, while the current status is
     * always added.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, since an expand with save-after goes on from EXPANDED to SAVING
     * on the same worker run.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process, so every outcome report
        // stays in the app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so an active
        // save is not marked cancelled; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent always sends 0,
                // meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel landed is dropped with CANCELLED_LOADING.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // AudioService is told before currentPlaylist changes and before
                            // receivers get the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // An empty or missing filename skips the file entirely and reports
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist, so it needs an earlier successful load or
                // setCurrentPlaylist; with none it ends in ERROR_EXPANDING with neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, and is passed as
                    // is to getStringArray.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded, so a null filename with the flag set
                    // still saves, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this step returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the playlist's id, title, author, image,
                            // description and link, then takes tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expanded = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during build reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save or
                            // expand uses it.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving after the expanded broadcast moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the base class queues it, so a cancel
     * reaches the job already on the worker thread instead of waiting behind it; the cancel intent
     * itself is still passed on and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
