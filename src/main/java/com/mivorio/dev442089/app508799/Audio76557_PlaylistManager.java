/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every stage is also written to private SharedPreferences by setStatus,
 * so the static readStatus helpers can report progress without a service instance. A load reads a
 * file through PlaylistFile and checks its age. It then hands the playlist to AudioService and
 * stores it as the static shared playlist, which is what the expand and save actions work on.
 * Cancel intents are caught in onStartCommand on the main thread, so they can reach the
 * PlaylistFile or PlaylistExpander that onHandleIntent is running.
 */
package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev442089.app508799.Playlist.PlaylistExpander;
import com.mivorio.dev442089.app508799.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76557_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev442089.app508799.Audio76557.PlaylistManager";
  private static final String ACTION_LOAD = String.format("%saction.LOAD", ACTION_PREFIX);
  private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String KEY_STATUS = "STATUS";
  private static final String ACTION_SAVE = String.format("%saction.SAVE", ACTION_PREFIX);
  private static final String ACTION_CANCEL = String.format("%saction.CANCEL", ACTION_PREFIX);
  private static final String ACTION_EXPAND = String.format("%saction.EXPAND", ACTION_PREFIX);
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = String.format("%sPLAYLIST_LOADED", BROADCAST_PREFIX);
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = String.format("%sPLAYLIST_NOT_LOADED", BROADCAST_PREFIX);
  private static final String EXTRA_STATUS = "com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_ERROR = String.format("%sERROR", BROADCAST_PREFIX);
  public static final String BROADCAST_PLAYLIST_EXPANDED = String.format("%sPLAYLIST_EXPANDED", BROADCAST_PREFIX);
  private static final String BROADCAST_PLAYLIST_SAVED = String.format("%sPLAYLIST_SAVED", BROADCAST_PREFIX);

  /**
   * The playlist most recently loaded or expanded. broadcastLoaded and broadcastExpanded set it
   * before sending, and ACTION_EXPAND and ACTION_SAVE read it as their input.
   */
  private static volatile Playlist sharedPlaylist;
  /**
   * Copy of the last value passed to setStatus. The error and not-loaded broadcasts send its name,
   * and onDestroy reads it to leave a save running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * These three are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile PlaylistFile playlistTask;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;
  
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  static void setSharedPlaylist(Playlist pl) {
    sharedPlaylist = pl;
  }
  

  public Audio76557_PlaylistManager() {
    super("Audio76557_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so any file that opens is accepted. If
   * the extra is absent, onHandleIntent uses one day instead.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, 
        null, context, Audio76557_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, finds no file, finds a stale file or hits an
   * IOException. In every case except cancellation, the status field tells these apart for the
   * caller.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistTask = new PlaylistFile();
    if (playlistTask != null) {
      try {
        long curTime = System.currentTimeMillis();
        playlistTask.open(this, filename);
        if (playlistTask.isCancelled() || playlistTask.isFailed()) {
          // Loading cancelled or error. Caller will take action; an error is ERROR_LOADING.
          if (playlistTask.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // Example: curTime 90,000,000 and timestamp 1,000,000 give an age of 89,000,000 ms. That
          // is more than the one-day limit of 86,400,000, so the file is STALE. A negative age,
          // meaning a timestamp in the future, also counts as stale whenever maxAgeMillis is above
          // 0.
          long millisecsAfterDate = curTime - playlistTask.timestamp;
          if (maxAgeMillis > 0L && (millisecsAfterDate < 0L || millisecsAfterDate > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistTask.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the intent carries no
        // max-age extra.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING with the filename as
        // given.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          // Checked before the null result, so a load stopped by ACTION_CANCEL is reported as
          // CANCELLED_LOADING rather than as not loaded.
          if (cancelled || (playlistTask != null && playlistTask.isCancelled()) 
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // AudioService gets the playlist first. broadcastLoaded then stores it as the shared
            // playlist before sending.
            AudioService.onPlaylistLoaded(playlist);
            broadcastLoaded(filename, playlist);
          } else {
            broadcastNotLoaded(filename);
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // With no shared playlist there is nothing to expand, so the error broadcast carries
        // neither a filename nor an id.
        playlist = getSharedPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          String[] files;
          String[] titles;
          String[] descriptions;
          String[] trackTypes;
          // All four IDs must be supplied. 0 is never a valid resource ID, so getStringArray would
          // throw Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // Checked before any resources are read, so a service already cancelled does no
          // expansion work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.link = playlist.link;
                // The expanded playlist keeps the original id, title and metadata, and gets tracks
                // from the four string arrays.
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              } 
            } 
          } 
          // Catches a cancel that onStartCommand sent while addTracks or build was running. It is
          // checked before expandedPlaylist, which may still have been built.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastExpanded(expandedPlaylist);
            // The save runs after the expanded broadcast, so receivers see EXPANDED before SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding) {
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
        setStatus(PlaylistStatus.SAVING);
        playlist = getSharedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist itself handles a null shared playlist or a missing filename by broadcasting
        // ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread even while onHandleIntent is busy, which lets a cancel reach the
   * running task at once. The cancel intent is still passed to super and queued, and
   * onHandleIntent ignores it there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistTask != null) {
          playlistTask.state = PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which cancels any load or expansion that is
        // still pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A save is left to finish because status is SAVING. Loads and expansions that are pending or
   * running are cancelled.
   */
  @Override
  public void onDestroy() {
    // A running save is left to finish.
    if (status != PlaylistStatus.SAVING && playlistTask != null
        && (playlistTask.isRunning() || playlistTask.isPending())) {
      playlistTask.state = PlaylistFile.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Any failure reaches the single ERROR_SAVING path at the end: a null playlist, a null or empty
   * filename, or an IOException from save. playlistTask is replaced here, so onDestroy's SAVING
   * check applies to this save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistTask = new PlaylistFile(playlist);
      if (playlistTask != null) {
        try {
          playlistTask.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;
          broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    // On failure, saved is still false here, whether validation failed or save threw.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(playlistSavedIntent);
  }

  /**
   * The status name is always included. The filename and playlist id are added only when non-null,
   * so receivers must check for each extra.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    } 
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    } 
    broadcastManager.sendBroadcast(errorIntent);
  }

  private void broadcastExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent expandedIntent = new Intent();
      expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The shared playlist is replaced before sending, so a receiver that calls getSharedPlaylist
      // gets the expanded one.
      setSharedPlaylist(expandedPlaylist);
      expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(expandedIntent);
    } 
  }

  private void broadcastNotLoaded(String filename) {
    Intent notLoadedIntent = new Intent();
    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(notLoadedIntent);
  }

  private void broadcastLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent loadedIntent = new Intent();
      loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored before sending, for the same reason as in broadcastExpanded.
      setSharedPlaylist(playlist);
      loadedIntent.putExtra(EXTRA_FILENAME, filename);
      loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(loadedIntent);
    }
  }
  
  /**
   * Returns UNKNOWN when no status has ever been written. A stored name that matches no
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(KEY_STATUS)) {
      String status = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * These helpers read the persisted status, not the status field, so any component with a Context
   * can call them while the service is running or already gone.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The field feeds this instance's broadcasts, and the preference feeds readStatus in other
   * components.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    saveStatus(KEY_STATUS, value);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before setStatus returns and
        // the next broadcast goes out.
        editor.commit();
      }
    }
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
}
