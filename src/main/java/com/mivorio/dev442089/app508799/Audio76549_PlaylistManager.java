/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A
 * load runs through loadPlaylist. An expand builds a new playlist from the static current playlist
 * plus string-array resources, and may then call savePlaylist. A save writes the current playlist.
 * Every status change goes through setStatus, which keeps it in a field and persists it to shared
 * preferences so the static helpers can read it from any context. Cancel requests are handled on
 * the main thread in onStartCommand, setting flags and loader or expander state that the worker
 * checks after its long steps.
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

public class Audio76549_PlaylistManager extends IntentService
{
    /**
     * onHandleIntent routes on these action names. ACTION_CANCEL is instead acted on in
     * onStartCommand; when it later reaches onHandleIntent no branch matches, so it does nothing
     * there.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app508799.Audio76549.PlaylistManager.";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file name is the prefix ending
     * in "PlaylistManager" without the final ".".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It applies only when a load intent lacks the
     * max-age extra, and createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL. It is checked after a load and before an expansion, and nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance. It is read and written from the
     * worker thread and from outside callers without locking, hence volatile.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus; the broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
     * maxAgeMillis > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio76549_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so a caller can
     * query them with any ContextWrapper without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Audio76549_PlaylistManager()
    {
        super("Audio76549_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader field refers to the object doing the write, so it is left alone
        // and the write can finish. Otherwise a running or pending load is marked cancelled, so
        // the worker's cancellation checks see it.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs only after earlier queued requests finish,
            // while onStartCommand runs at once on the main thread.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (null != filename && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, so a playlist that finished loading just
                    // before the cancel arrived is still discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        // AudioService hears about the playlist first; broadcastPlaylistLoaded
                        // then also stores it as currentPlaylist before sending.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(filename, playlist); 
                    }
                    else
                    {
                        // Send an intent to indicate that the playlist wasn't loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or FRESH if createPlaylist returned null.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                if (currentPlaylist != null)
                {
                    // Captured before the expansion so that later error broadcasts can name the
                    // playlist.
                    String playlistId = currentPlaylist.id;

                    // Callers must supply all four array IDs. A missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancellation is reported here and ends the request.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it mid-build. It reuses the current playlist's id and title and
                            // copies its other metadata, so the expanded playlist keeps the same
                            // identity.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from the main thread may land during addTracks; in that case the
                    // built playlist is dropped.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        // Saving runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * The new PlaylistFile is stored in loader so that cancellation can reach it. A playlist is
     * returned only if the file is neither cancelled nor failed and its age passes the check. A
     * cancelled loader returns null with status still LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                long beforeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age counts from the moment before opening. For example, a timestamp 1,000 ms
                    // earlier with a max of 86,400,000 is fresh. A timestamp in the future gives a
                    // negative age, which counts as stale.
                    long fileAgeMillis = beforeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0
                        || fileAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces loader with a PlaylistFile wrapping the playlist. A cancel from onStartCommand can
     * therefore mark the saver cancelled, while onDestroy leaves it alone when status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * A missing key gives UNKNOWN. PlaylistStatus.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS_KEY))
        {
            readStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * The field is set first for the broadcasts, then persisted. commit writes synchronously, so
     * readStatus on another thread sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces currentPlaylist before sending, so receivers that call getCurrentPlaylist see the
     * new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status goes out as the enum name, so receivers can turn it back with valueOf. Filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
