/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes every status change to shared
 * preferences, so static helpers such as getStatus work even after the service stops. Load reads a
 * file into the static currentPlaylist. Expand builds a new playlist from currentPlaylist and
 * string-array resources, then may save it. Save writes currentPlaylist to a file. Cancel requests
 * are acted on in onStartCommand on the main thread, which marks the current file loader or
 * expander so the worker sees the cancellation when its step returns.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous playlist load,
 * expand and save requests in a service on a separate handler thread.
 */
public class Audio76545_PlaylistManager extends IntentService
{
  /**
   * Shared by the request actions and the broadcast actions; the extras below use a different
   * prefix string, so receivers must match those names exactly.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.";

  // Broadcast actions
  private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Broadcast extras
  private static final String FILENAME_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS";
  
  /**
   * The status is stored under this key as the enum constant's name, and getStatus parses it back
   * with valueOf.
   */
  private static final String STATUS_PREF = "STATUS";
  private static final String PREFS_NAME = "com.mivorio.dev442089.app508799.Audio76545.PlaylistManager";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * A value of zero or less means no age limit; when the extra is missing, onHandleIntent falls
   * back to 24 hours.
   */
  private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status;
  /**
   * Replaced on each load or save, and kept in a field so onStartCommand and onDestroy can mark
   * the running loader cancelled.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Kept in a field so a cancel request arriving on the main thread can stop an expansion while it
   * runs.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request; the worker checks it after a load and before an expansion starts.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance; it is replaced after each successful load or
   * expansion and is the source for expand and save.
   */
  private static volatile Playlist currentPlaylist;

  public Audio76545_PlaylistManager()
  {
    super("Audio76545_PlaylistManager");
    // This starting value lives only in memory; preferences are not touched until the first
    // setStatus.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Creates an intent that makes this service load the given playlist file
   * regardless of its age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // An explicit component intent, so it reaches this service directly.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio76545_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    // loadPlaylist applies the age check only when the limit is positive, so zero loads the file
    // however old it is.
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);  // 0 = unlimited
    return intent;
  }

  /**
   * Loads the playlist stored in the given file. Returns null if loading was
   * cancelled or failed, or if maxAgeMillis is positive and the file is older
   * than that.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // A new loader per call, stored in the field so a concurrent cancel marks this load and not an
    // earlier one.
    playlistFile = new Playlist.PlaylistFile();

    try
    {
      if (playlistFile != null)
      {
        // Age is measured from the moment loading starts. For example, a file stamped 10 hours
        // earlier has an age of 36,000,000 ms, under the 86,400,000 ms default, so it loads.
        long loadStartTime = System.currentTimeMillis();
        playlistFile.open(this, filename);
        // A cancelled load returns null without changing the status; a failed one is ERROR_LOADING.
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          long fileAge = loadStartTime - playlistFile.timestamp;
          // A negative age, meaning a timestamp later than the start time, also counts as stale.
          if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
            // too old
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          Playlist playlist = playlistFile.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        } else if (playlistFile.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this handler must stay ahead of the
      // general one for a missing file to report NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Reached after cancellation, failure or an exception; the caller tells these apart through
    // the cancel flags and the recorded status.
    return null;
  }

  private void savePlaylist(Playlist playlist, String name)
  {
    // The error broadcast still carries the name when it is non-null, so receivers can tell which
    // save was refused.
    if (playlist == null || name == null || "".equals(name))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(name, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in the field while the status is SAVING, which onDestroy checks so it does not mark a
    // save in progress as cancelled.
    playlistFile = new Playlist.PlaylistFile(playlist);

    if (playlistFile != null)
    {
      try {
        playlistFile.save(this, name);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(name);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(name, null);
      }
    }
  }

  /**
   * Keeps the in-memory copy used for the status extra in broadcasts in step with the persisted
   * copy that static readers use.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // Store status in preferences so that other components can get status even
    // if the playlist manager service has shut down
    saveStatus(STATUS_PREF, status);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously on the calling worker thread, so the value is in place by the time
   * the following broadcast is sent.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor ed = prefs.edit();
    if (ed == null)
      return;
    ed.putString(key, status.name());
    ed.commit();
  }

  /**
   * The status extra is read from the current field, so callers set the status before
   * broadcasting; the filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, this.status.name());
    if (filename != null)
      intent.putExtra(FILENAME_EXTRA, filename);
    if (playlistId != null)
      intent.putExtra(Audio76545_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string must be a
   * PlaylistStatus constant name, as saveStatus writes it.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREF))
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * These helpers read the persisted status, so they reflect the last state any run of the service
   * recorded, even after it has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any request is handled, and every broadcast helper depends on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // at once instead of waiting behind the running request.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // Stops a pending or running load or expansion when the service is destroyed, but leaves the
    // file alone while saving.
    if (status != PlaylistStatus.SAVING && playlistFile != null &&
        (playlistFile.isPending() || playlistFile.isRunning()))
    {
      playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic. So, if
   * this code takes a long time, it will hold up other requests to the same
   * IntentService, but it will not hold up anything else.
   * 
   * @param intent
   *          The value passed to {@link
   *          Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent is ignored; otherwise the action picks load, expand, save or cancel.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before validation, so isLoadingOrExpanding reports true for the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // The default of 86,400,000 ms applies only when the extra is absent; createLoadIntent
        // always passes 0.
        final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000*60*60*24);  // default 24 hours
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any sign of cancellation reports CANCELLED_LOADING, even if a playlist was read.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
            (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null)
          {
            // AudioService is told of a load that was not cancelled, before PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
          }
        } else {
          // The status extra carries whatever loadPlaylist last recorded, such as STALE, NOT_FOUND
          // or ERROR_LOADING.
          Intent i = new Intent();
          i.setAction(PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(STATUS_EXTRA, this.status.name());
          i.putExtra(FILENAME_EXTRA, filename);
          broadcastManager.sendBroadcast(i);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The static field is copied once, so this request works from one source playlist even if
        // another thread replaces it.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          final String sourcePlaylistId = sourcePlaylist.id;
          // Each of these four ids must name a string array; a missing extra gives 0, which names
          // no resource.
          final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          final String filename = intent.getStringExtra(FILENAME_EXTRA);
          // Saving is skipped for an empty filename. A null filename passes this check, and
          // savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
          // A cancel that arrived before expansion starts is reported with the source playlist's
          // id and does no work.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before tracks are added, so a cancel during addTracks or build
              // can reach it.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist takes its description, image url, author and link from the
                // source playlist.
                expander.description = sourcePlaylist.description;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.author = sourcePlaylist.author;
                expander.link = sourcePlaylist.link;
                // The four arrays are passed in matching order to addTracks.
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during the build wins over any playlist that was produced.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent i = new Intent();
              i.setAction(PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
            // Saving runs in the same request after PLAYLIST_EXPANDED is sent, so the status moves
            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          } else {
            // Reached when the resources or expander were unavailable, or when build returned
            // null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again; a null current playlist or a missing filename ends in
        // ERROR_SAVING plus an error broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
}
