/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread in onHandleIntent, while a cancel intent is caught first in onStartCommand on the main
 * thread so it can reach work that is already running. Each step records its progress through
 * setStatus, which keeps the status in a field and also commits it to SharedPreferences; that lets
 * the static readStatus helpers answer for other components. The playlist that was loaded or
 * expanded is kept in a static field. Expand and save both read from it. Outcomes go out as local
 * broadcasts, and AudioService is told about new playlists.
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

/** Loads, expands and saves playlists on a background thread
 */
public class Audio76551_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.";	
    private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app508799.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * All status values share this one preferences key, so only the most recent status is kept.
     */
    private static final String PREFS_NAME = "com.mivorio.dev442089.app508799.Audio76551.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * The field is static, so it outlives a single service instance and can be read through
     * getLoadedPlaylist by other classes in the package.
     */
    private static volatile Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * sendError and the NOT_LOADED broadcast read this field, so setStatus must run before they
     * do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field is volatile because the worker thread writes it while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set, it stays true for the life of this instance, so any later load or expand handled
     * by it is reported as cancelled.
     */
    private volatile boolean cancelled = false;    
    
    public Audio76551_PlaylistManager() {
        super("Audio76551_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio76551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(PREFS_STATUS_KEY))
    		{		
    			// valueOf throws IllegalArgumentException if the stored name matches no
    			// PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
	static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel work that is still in progress
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null) {
    			if (playlistFile.isRunning() || playlistFile.isPending()) { 
    				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the cancel flags are set
		// while the worker may still be busy inside loadPlaylist or addTracks.
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	// Cancel loading
	        	if (playlistFile != null) {
	        		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	        	}
	        	// Cancel expansion
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	stopSelf();
	        }
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// The status is written first so that isLoadingOrExpanding returns true for as
            	// long as the load runs.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With the default and no extra, a file written 25 hours ago has an age of
            	// 90,000,000 ms, which is above 86,400,000, so it is rejected as STALE.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);	// Default max age is 24 hours
            	if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge); 
	                // Cancellation is checked before the result, so a playlist that finished
	                // loading is still thrown away if a cancel came in.
	                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	sendError(filename, null);
	                } else if (playlist != null) {
	                	if (playlist != null) {
	                		AudioService.onPlaylistLoaded(playlist);
	                        Intent localIntent = new Intent();
	                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static field is updated before the broadcast so that receivers
	                        // calling getLoadedPlaylist get the new playlist.
	                        loadedPlaylist = playlist;
	                        localIntent.putExtra(EXTRA_FILENAME, filename);
	                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(localIntent);
	                	}
	                } else {
	                	// This intent carries the status left by loadPlaylist (STALE, NOT_FOUND or
	                	// ERROR_LOADING) so that receivers can tell why nothing was loaded.
	                	Intent localIntent = new Intent();
	                	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	localIntent.putExtra(EXTRA_STATUS, status.name());
	                	localIntent.putExtra(EXTRA_FILENAME, filename);                	
	                    broadcastManager.sendBroadcast(localIntent);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The expansion works on a snapshot of the static playlist taken at the start, so
            	// a load that replaces it later does not affect this run.
            	final Playlist playlist = loadedPlaylist;
            	String playlistId = null;
            	Playlist modifiedPlaylist = null;
            	if (playlist != null) {
                	playlistId = playlist.id;
                	// A missing resource id reads as 0, and getStringArray rejects it with
                	// Resources.NotFoundException, so callers must supply all four array ids.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A missing filename passes this test because null is not equal to "".
                	// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendError(null, playlist.id);
	            		return;
	                } else if (playlist != null) {	                	
	                	final Resources resources = getResources();
	                	if (resources != null) {
	                    	// Create PlaylistExpander from Playlist
	                    	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                	if (playlistExpander != null) {
			                	final String[] sources = resources.getStringArray(filesResId);
			                	final String[] titles = resources.getStringArray(titlesResId);
			                	final String[] descriptions = resources.getStringArray(descriptionsResId);
			                	final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                	final Playlist.PlaylistExpander expander = playlistExpander;
			                	expander.description = playlist.description;
			                	expander.imageUrl = playlist.imageUrl;
			                	expander.author = playlist.author;
			                	expander.link = playlist.link;
			                	// The new playlist keeps the original id, title, description,
			                	// image, author and link, and has the tracks from the four arrays
			                	// added.
			                	modifiedPlaylist = expander.addTracks(sources, titles, descriptions, trackTypes).build();
		                	}
	                	}
	                }
	                // Expanding may have been cancelled meanwhile
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendError(null, playlistId);
	                } else if (modifiedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(modifiedPlaylist);
	            		if (modifiedPlaylist != null) {
	                        Intent localIntent = new Intent();
	                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the static one before the broadcast,
	                        // so receivers and a later save both see it.
	                        loadedPlaylist = modifiedPlaylist;
	                        localIntent.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.id);
	                        broadcastManager.sendBroadcast(localIntent);
	                	}
	            		// The save runs after the broadcast, so the status moves from EXPANDED to
	            		// SAVING and then to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) {
	            			savePlaylist(modifiedPlaylist, filename);	 
	            		}
	                } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		sendError(null, playlistId);
	            	}
            	} else {
            		// No playlist has been loaded, so there is nothing to expand and the error
            		// carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// This saves whatever playlist is currently in the static field. If none is
            	// loaded, or the filename is empty, savePlaylist reports ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * The method returns the playlist only when the file opens and is fresh enough, and it sets
     * FRESH itself. In every other case it returns null and leaves a status explaining why, unless
     * the file was cancelled, in which case the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	// This local variable hides the field. It is written to the field only at the end, and
    	// only when it is non-null.
    	PlaylistStatus status = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) 
		{
			try {
				// The time is read before open, so the age is measured from when the load began
				// rather than from after a slow read.
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// Loading was cancelled or failed; the caller reports a cancel
					playlist = null;
					if (playlistFile.isFailed())
						status = PlaylistStatus.ERROR_LOADING;
				} else {
					// Playlist is stale if older than maxAge (no limit when maxAge <= 0)
					final long age = now - playlistFile.timestamp;
					// A timestamp in the future gives a negative age, which counts as stale unless
					// maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						status = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException fne) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;    	
    }
    
    /**
     * The method broadcasts SAVED on success. A null playlist, a null or empty filename, or an
     * IOException all lead to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// playlistFile now points to the saver, which is why onDestroy skips cancelling it
    		// while the status is SAVING.
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if (playlistFile == null) {
    			return;
    		}
    		try {
    			playlistFile.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			sendPlaylistSaved(filename);
    			success = true;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendError(filename, null);
    	}    	
    }

    /**
     * The value is written to both the field and the preferences so that in-process code and the
     * static readStatus helpers agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus(PREFS_STATUS_KEY, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);    	
    }
    
    /**
     * The status extra comes from the current field, so callers set the failure status before
     * calling this. Filename and id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
    	final Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);     		
    	}
        broadcastManager.sendBroadcast(localIntent);    	
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
    	final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
    		{
    			edit.putString(key, status.name());
    			// commit writes synchronously, so the new status can be read as soon as setStatus
    			// returns, at the cost of blocking the worker thread.
    			edit.commit();
    		}
    	}    	
    }

}
