/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. The jobs are loading
 * a playlist file, expanding the current playlist with tracks taken from string-array resources,
 * and saving it. Results go out through LocalBroadcastManager. Each status change is also written
 * to private shared preferences, so static helpers can query progress from any ContextWrapper. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save read,
 * so those jobs need a prior load or a setCurrentPlaylist call. Cancel intents are acted on in
 * onStartCommand, on the main thread, by flagging the loader and expander the worker is using.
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

public class Audio76554_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. The loader field holds either the reader of a load
	 * or the writer of a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is static, so it outlives one service instance, and a later expand or save intent works
	 * on whatever the last load or expand left here.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Max age 0 is treated by loadPlaylist as no age limit, so a file of any age is accepted;
	 * intents built without this extra default to one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionLoad(), null, context, Audio76554_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio76554_PlaylistManager() {
		super("Audio76554_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String filename = null;
			if (getActionLoad().equals(action)) {
				// Status is written before the file is read, so readStatus reports LOADING to
				// other components during the load.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name goes straight to ERROR_LOADING with an error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist built just before a
					// cancel is dropped and reported with status CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(getBroadcastPlaylistLoaded());
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel, so the status
						// extra carries what it set, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getBroadcastPlaylistNotLoaded());
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (getActionExpand().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later reassignment of the static field does not
				// change the source during this job.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// Each extra is a string-array resource id; a missing extra reads as 0.
					int filesArrayId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String originalPlaylistId = sourcePlaylist.id;
					filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					boolean save = false;
					// A null name still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before building, so
							// onStartCommand or onDestroy can cancel it while addTracks runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypesStr = resources.getStringArray(trackTypesArrayId);
								// Descriptive fields come from the source playlist; only the
								// tracks come from resources.
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
							}
						}
					}
					// As in the load branch, a cancel during build wins over the result.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(getBroadcastPlaylistExpanded());
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing currentPlaylist lets a later save intent write the
								// expanded playlist.
								currentPlaylist = playlist;
								expandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving runs after the expanded broadcast, so listeners see that
							// broadcast first and then a saved or error broadcast.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// The id captured before expansion lets the receiver match the error
							// to the source playlist.
							sendErrorBroadcast(null, originalPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (getActionSave().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist is reported as ERROR_SAVING by savePlaylist.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (getActionCancel().equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because the worker thread may be busy with the running job; the intent
			// still goes to super and is queued, and onHandleIntent does nothing with it.
			if (getActionCancel().equals(action)) {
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

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field first so a cancel from the main thread can reach it during open.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent reading does not count toward
				// the file's age.
				long currentDateMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Load fresh playlist if it hasn't expired
					final long fileAge = currentDateMillisecs - loader.timestamp;
					// With a max age of 86400000 and a timestamp 3600000 ms old, the age is in
					// range and the playlist is built; a future timestamp gives a negative age and
					// STALE unless the max age is 0 or less.
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale file yields no playlist, so the caller sends the not-loaded
						// broadcast.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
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
	 * Reads the stored status rather than the field, so it works without a service instance; a
	 * stored name matching no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			final String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusName);
		}
		return readStatus;
	}
	
	/**
	 * Every action and broadcast name extends this prefix, so receivers must filter on the exact
	 * composed strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.";
	}
	
	private static String getActionLoad() {
		return getActionPrefix() + "action.LOAD";
	}
	
	private static String getActionExpand() {
		return getActionPrefix() + "action.EXPAND";
	}
	
	private static String getActionSave() {
		return getActionPrefix() + "action.SAVE";
	}
	
	private static String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static String getBroadcastPrefix() {
		return getActionPrefix() + "broadcast.";
	}
	
	private static String getBroadcastPlaylistLoaded() {
		return getBroadcastPrefix() + "PLAYLIST_LOADED";
	}
		
	private static String getBroadcastPlaylistNotLoaded() {
		return getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	}
		
	private static String getBroadcastPlaylistExpanded() {
		return getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	}
		
	private static String getBroadcastPlaylistSaved() {
		return getBroadcastPrefix() + "PLAYLIST_SAVED";
	}
		
	private static String getBroadcastError() {
		return getBroadcastPrefix() + "ERROR";
	}

	/**
	 * Keeps the field and the stored copy in step; sendErrorBroadcast reads the field, so
	 * setStatus must come before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which blocks the calling thread until the value is
				// stored.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * On success the status ends SAVED and a saved broadcast names the file; on an IOException it
	 * ends ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Because the loader field is reused for the writer, onDestroy leaves the loader alone
		// while status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastPlaylistSaved());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getBroadcastError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Extra keys use a prefix separate from the action prefix; the resource-id and save extras are
	 * package-visible so callers building expand intents can set them.
	 */
	private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev442089.app508799.PlaylistManager.extra.";
	private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Key of the status entry inside the preferences file named below.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String getSharedPreferencesName() {
		return "com.mivorio.dev442089.app508799.Audio76554.PlaylistManager";
	}
}
