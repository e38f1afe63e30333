/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts built from the action and extra constants
 * below. Every step records a PlaylistStatus both in the volatile status field and in private
 * shared preferences, so the static helpers can read the last status from any context wrapper
 * without the service instance. A load or expand stores its result in a static field that EXPAND
 * and SAVE later read, so a successful load must come first for them to have anything to work on.
 * Cancel intents are handled on the main thread in onStartCommand, which marks the flag, loader
 * and expander that the worker checks after each long step.
 */
package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76550_PlaylistManager extends IntentService {
    /**
     * Also handed out by getActionPrefix; the extras below use a different prefix, so receivers
     * must match these exact constants rather than build names themselves.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app508799.Audio76550.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";


    private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app508799.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    /**
     * Private preferences file that holds a single key, the last status name written by setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev442089.app508799.Audio76550.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcast;


    /**
     * Used for both loading and saving, and read from the main thread by onStartCommand and
     * onDestroy while the worker thread may be replacing it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the current playlist stays reachable through getCurrentPlaylist after this service
     * instance is destroyed, for as long as the process lives.
     */
    private static volatile Playlist loadedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and stays true for the rest of this service instance, so any
     * LOAD or EXPAND still queued in the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio76550_PlaylistManager() {
        super("Audio76550_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled; stopSelf leads to onDestroy, which cancels anything
     * pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while a save is in progress, so stopping the service does not abort
     * a file write; the expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
             }
        }
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24*60*60*1000 = 86,400,000 ms (one day) applies only when the extra
                // is absent; createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                // Fails before any file access; a null name produces an error broadcast with no
                // file name extra.
                if (fileName == null || fileName.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrives during the read
                // discards even a playlist that loaded fine; an expander cancelled by an earlier
                // EXPAND in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                if (newPlaylist != null) {
                    // AudioService is told first, then the playlist becomes current before the
                    // broadcast goes out, so receivers that call getCurrentPlaylist see the new
                    // one.
                    AudioService.onPlaylistLoaded(newPlaylist);
                    final Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcast.sendBroadcast(broadCastIntent);
                } else {
                    // status still holds whatever loadPlaylist set, such as STALE or NOT_FOUND,
                    // and travels in the status extra so receivers can tell why nothing loaded.
                    final Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcast.sendBroadcast(broadCastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = getCurrentPlaylist();
                final String playlistId = playlist != null ? playlist.id : null;
                if (playlist != null) {
                    // All four array ids must be supplied; with the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not empty; a null name
                    // still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel it while addTracks and build run.
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's description,
                                // image url, author and link; only its tracks come from the resource
                                // arrays.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancel during building wins over any result that build produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    // The expanded playlist replaces the current one; with saving requested,
                    // status then moves from EXPANDED to SAVING and SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcast.sendBroadcast(broadCastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio76550_PlaylistManager.getCurrentPlaylist(), fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus called from another component right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, this.status);
    }

    /**
     * Reads status at send time, so callers set the status before calling this; the status extra
     * is always present, while the file name and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadCastIntent);
    }


    /**
     * Wraps the playlist in a new PlaylistFile held in loader; because status is SAVING during the
     * write, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || fileName.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(broadCastIntent);
    }

    /**
     * Returns null on every failure and leaves the reason in status; a cancelled, not failed read
     * returns null with status still LOADING, which onHandleIntent then reports as
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before open, so the age is measured from when the request started rather than
            // after the read.
            final long currentTime = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = currentTime - loader.timestamp;
                // With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms old, age exceeds
                // the limit and the result is STALE; a timestamp in the future gives a negative
                // age and is also STALE; maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    private static SharedPreferences getSharedPreferences(ContextWrapper contextWrapper) {
        return contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(Audio76550_PlaylistManager.this);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                getSharedPreferences(contextWrapper);
        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                final String statusName =
                        preferences.getString(PREFS_KEY_STATUS,PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they reflect the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING also covers the save that follows an expand with the save flag set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so a stored file of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent result =
                new Intent(ACTION_LOAD, null, context, Audio76550_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Shared across instances; set by successful loads and expands and read by EXPAND and SAVE.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio76550_PlaylistManager.loadedPlaylist = playlist;
    }
}
