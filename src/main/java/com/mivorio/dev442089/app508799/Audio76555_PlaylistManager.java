/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus in the status field and in private shared preferences, so other
 * components can poll it through readStatus and its helpers without binding. The current playlist
 * lives in a static field: LOAD fills it from a file, EXPAND rebuilds it with tracks from
 * string-array resources and may then save it, and SAVE writes it out. CANCEL takes effect at once
 * in onStartCommand instead of waiting its turn in the queue.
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

public class Audio76555_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the persisted status, starting at UNKNOWN; it is volatile because
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = DEFAULT_STATUS;

    /**
     * Set on the main thread by a cancel intent and read by the worker; nothing in this class
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Holds the file object of the latest load or of the latest save, so cancellation and
     * onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Used when a LOAD intent carries no max-age extra: 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Static so the playlist outlives each short-lived service instance; EXPAND and SAVE both work
     * on whatever this holds.
     */
    private static volatile Playlist loadedPlaylist;
    
    private static final String PREFS_NAME = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app508799.Audio76555.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio76555_PlaylistManager() {
        super("Audio76555_PlaylistManager");
    }

    /**
     * The action and broadcast strings above start with this prefix; the extra keys use a
     * different one and do not.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * commit() writes synchronously, so the status is stored before the next step runs; every
     * caller runs on the worker thread.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_KEY_STATUS, newStatus);
    }

    /**
     * These helpers read the persisted status, not the field, so any component with a context can
     * check it even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = DEFAULT_STATUS;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_KEY_STATUS, DEFAULT_STATUS.name())
                );
            }
        }
        return status;
    }

    /**
     * The max age is fixed at 0, which turns off the staleness check in loadPlaylist, so a file of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio76555_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio76555_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save also uses playlistLoader, so the loader is left alone while the status is
        // SAVING; otherwise a load that is running or pending is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one by one on its worker, so a queued cancel would only
        // run after the work it should stop; handling it here on the main thread sets the flags
        // while that work is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so pollers see the load as busy; loadPlaylist then
                // replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
                );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the result: any one of the three flags
                    // discards a playlist even when it did load.
                    if (cancelRequested ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver that
                            // reacts to PLAYLIST_LOADED finds it through getLoadedPlaylist.
                            setLoadedPlaylist(playlist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast( playlistLoadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the static loaded playlist; when there is none, it ends in
                // ERROR_EXPANDING and the error broadcast has no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // These are ids of four parallel string-array resources, and each defaults to
                    // 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes the empty-string test;
                    // savePlaylist then rejects it and reports ERROR_SAVING after a successful
                    // expansion.
                    boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // cancel that arrives during addTracks can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist so the rebuilt
                                // playlist keeps it; only the tracks come from resources.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander.addTracks(
                                        files, titles, descs, trackTypes
                                ).build();
                            }
                        }
                    }
                    // Checked after build: a cancel during expansion discards the result even if
                    // build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is notified first, and the expanded playlist then replaces
                        // the loaded one before the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast( playlistExpandedIntent);
                        }
                        // The save runs synchronously after the broadcast and moves the status on
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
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
                // The status is set here and again inside savePlaylist; a null loaded playlist or
                // a missing filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing as we should have cancelled as soon as the cancel intent was received (see onStartCommand)
            }
        }
    }

    /**
     * Reads the status field, so each caller sets the failure status before calling; the filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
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
        broadcaster.sendBroadcast( intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field, which is why onDestroy does not cancel it
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast( intent);
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is within
     * the max age. Any other path returns null and leaves the reason in status, except a cancelled
     * open, which leaves status unchanged for the caller to handle.
     */
    private Playlist loadPlaylist(String mediaUrlString, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so a slow open does not add to the measured age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, mediaUrlString);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    boolean expired = false;
                    if (maxAgeMilliSecs > 0) {
                        final long expiry = playlistLoader.timestamp;
                        final long age = now - expiry;
                        // Example: with max age 86,400,000 and a timestamp 90,000,000 ms old, age
                        // 90,000,000 exceeds the max, so the file is STALE; a timestamp later than
                        // now gives a negative age and is also treated as stale.
                        if (age < 0 || age > maxAgeMilliSecs) {
                            expired = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (!expired) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

}
