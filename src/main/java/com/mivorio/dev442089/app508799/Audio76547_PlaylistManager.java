/*
 * Background service that loads, expands and saves a Playlist. Action intents are handled one at a
 * time on the IntentService worker thread, and results go out as local broadcasts. The current
 * playlist lives in a static field, so LOAD, EXPAND and SAVE can arrive as separate intents, with
 * EXPAND and SAVE working on what an earlier step left there. Each step writes a PlaylistStatus
 * both to a field and to private shared preferences, so static helpers can query progress with
 * only a Context. CANCEL is caught in onStartCommand on the main thread, which sets volatile flags
 * and helper states that the worker checks between steps.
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

public class Audio76547_PlaylistManager extends IntentService
{

	/**
	 * Each action string selects a branch in onHandleIntent; CANCEL also takes effect earlier, in
	 * onStartCommand.
	 */
	public static final String LOAD_ACTION = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers inside this app
     * get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
     * them.
     */
    public static final String FILENAME_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME";
    public static final String STATUS_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS";
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Age limit for LOAD: a missing extra defaults to one day (86400000 ms), and 0 turns the
     * staleness check off.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev442089.app508799.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key under which the status enum name is stored in the service's private preferences file.
     */
    private static final String STATUS_SHARED_PREF = "STATUS";
    /**
     * Static so the playlist outlives each intent and the service instance, letting getPlaylist
     * and setPlaylist work with no service running. Volatile because the worker thread writes it
     * while other threads read it.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Current load or save helper. onStartCommand and onDestroy mark it cancelled from the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set by a CANCEL intent. Nothing resets it, so any later LOAD or EXPAND this instance handles
     * also reports cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster; // Local broadcast manager
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status. setStatus keeps it equal to the persisted value, and the
     * broadcasts read it for STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio76547_PlaylistManager() 
	{
		// The name labels the IntentService worker thread.
		super("Audio76547_PlaylistManager");
    }
	
	/**
	 * Shared prefix of every action and broadcast string above.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.";
	}

	/**
	 * Builds a LOAD intent aimed at this service. Max age 0 skips the staleness test, so a saved
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio76547_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        
        return intent;
	}
	
    @Override
	public void onCreate()
    {
        super.onCreate();
        // Created here because the service Context is usable only from onCreate on, and every
        // broadcast helper depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action))
            {
            	// The status becomes LOADING before any checks, so isLoadingOrExpanding is briefly
            	// true even for a request that fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(FILENAME_EXTRA);
            	final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
            	// A null or empty filename skips loading and is reported as ERROR_LOADING through
            	// the error broadcast.
            	if (filename != null && !"".equals(filename))
            	{
                	final Playlist playlist = loadPlaylist(filename, maxAge);
                	// A CANCEL can arrive from onStartCommand while loadPlaylist runs. The flag
                	// and both helpers are therefore checked before any result is published.
                	if (!cancelled && 
                		(loader == null || !loader.isCancelled()) && 
                		(expander == null || !expander.isCancelled()))
                	{
                		if (playlist != null)
                		{
                    		if (playlist != null) 
                    		{
                    			// Pass the new playlist to the service, set the static field then
                    			// broadcast the loaded playlist
                    			AudioService.onPlaylistLoaded(playlist);
                    			final Intent msg = new Intent();
                    	        msg.setAction(PLAYLIST_LOADED_BROADCAST);
                    	        msg.addCategory(Intent.CATEGORY_DEFAULT);
                    	        // The static field is set before the broadcast is sent, so a
                    	        // receiver that calls getPlaylist sees the new playlist.
                    	        Audio76547_PlaylistManager.loadedPlaylist = playlist;
                    	        msg.putExtra(FILENAME_EXTRA, filename);
                    	        // Receivers get only the filename and id and must read the
                    	        // playlist itself through getPlaylist.
                    	        msg.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    	        broadcaster.sendBroadcast(msg);
                    		}
                		}
                		else
                		{
                	        // Broadcast a message stating an un-successful playlist load
                			final Intent msg = new Intent();
                	        msg.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                	        msg.addCategory(Intent.CATEGORY_DEFAULT);
                	        // The status here tells receivers why the load failed: STALE,
                	        // NOT_FOUND or ERROR_LOADING.
                	        msg.putExtra(STATUS_EXTRA, status.name());
                	        msg.putExtra(FILENAME_EXTRA, filename);
                	        broadcaster.sendBroadcast(msg);
                		}
                	}
                	else
                	{
                		// A cancelled load goes out as an error broadcast with CANCELLED_LOADING
                		// and the filename, not as PLAYLIST_NOT_LOADED.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (EXPAND_ACTION.equals(action))
            {
            	// EXPAND works on whatever loadedPlaylist holds, so a LOAD or setPlaylist must
            	// come first. With no playlist it ends in ERROR_EXPANDING and sends an error with
            	// no filename or id.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	final Playlist playlist = loadedPlaylist;
            	Playlist expandedPlaylist = null;
            	if (playlist != null)
            	{
	            	// The id is captured here so the failure broadcast can name the playlist that
	            	// was asked for.
	            	final String id = playlist.id;
	            	
	            	// Retrieve the resource IDS and save-after-expanding flag from the intent
	            	final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	            	final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	            	final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	            	final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	            	final String filename = intent.getStringExtra(FILENAME_EXTRA);
	            	// Saving after expansion needs the flag and a non-empty filename. A missing
	            	// filename still passes this test, but savePlaylist then reports ERROR_SAVING.
	            	final boolean saveFlag = !"".equals(filename) && 
	           			intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
	            	
	            	// A CANCEL handled before this point stops the expansion before any resource
	            	// array is read.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
	            	}
	            	else if (playlist != null)
	            	{
	            		// Get the resources
	                    final Resources resources = getResources();
	                    if (resources != null)
	                    {
	                    	// Instantiate the expander object
	            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);		
	            			if (expander != null)
	            			{
	            				// Each array is looked up from an int resource ID taken from the
	            				// intent. The four are passed to addTracks together, in the order
	            				// files, titles, descriptions, track types.
	            				final String[] files = resources.getStringArray(filesResID);
		                        final String[] titles = resources.getStringArray(titlesResID);
		                        final String[] descriptions = resources.getStringArray(descriptionsResID);
		                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
		                        
		                        // Set the expander prefs from the playlist
		                        expander.description = playlist.description;        		
		                        expander.imageUrl = playlist.imageUrl;
		                        expander.author = playlist.author;
		                        expander.link = playlist.link;
		                        
		                        // Expand the resource files, titles, descriptions and types, then get the expanded playlist
		            			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            			}
	                    }
	            	}

	            	// Now check if we were cancelled
	            	if (expander == null || !expander.isCancelled()) 
	            	{
		            	// Check if expandedPlaylist was successfully obtained
		            	if (expandedPlaylist != null)
		            	{
		            		// The playlist was successfully expanded
		            		setStatus(PlaylistStatus.EXPANDED);
		            		
		            		// Let the service know the playlist was expanded
		            		AudioService.onPlaylistExpanded(expandedPlaylist);
	
		            		// Notify listeners that the playlist was expanded
		            		if (expandedPlaylist != null) 
		            		{
		                    	final Intent msg = new Intent();
		                        msg.setAction(PLAYLIST_EXPANDED_BROADCAST);
		                        msg.addCategory(Intent.CATEGORY_DEFAULT);
		                        // The expanded playlist replaces the static one, so a later SAVE
		                        // intent writes the expanded version.
		                        Audio76547_PlaylistManager.loadedPlaylist = expandedPlaylist;
		                        msg.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
		                        broadcaster.sendBroadcast(msg);
		                    }
		            		
		            		// Save the expanded playlist?
		                    if (saveFlag) 
		                    {
		                    	// Saving runs in this same worker call, so SAVED or ERROR_SAVING
		                    	// follows the expanded broadcast and becomes the final persisted
		                    	// status.
		                    	savePlaylist(expandedPlaylist, filename);
		                    }
		            	}
		            	else
		            	{
	
		            		// Reached when the resources were null or the build returned null. The
		            		// error names the original playlist id.
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, id);
		            	}
	            	}
	            	else
	            	{            		
	            		// The expander was cancelled during addTracks or build, so nothing is
	            		// published even if a playlist was built.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (SAVE_ACTION.equals(action))
            {
            	// SAVE writes whatever loadedPlaylist holds now. A null playlist, or a null or
            	// empty filename, ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = loadedPlaylist;
            	final String filename = intent.getStringExtra(FILENAME_EXTRA);
            	savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) 
            {
            	// Cancelling is handled in onStartCommand()
            }
    	}
   }

    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Runs on the main thread while onHandleIntent may be busy on the worker thread.
    	// Cancellation therefore works through the volatile flag and the helpers' own state rather
    	// than by stopping the worker.
    	if (intent != null && CANCEL_ACTION.equals(intent.getAction())) 
    	{
         	cancelled = true;
        	if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	if (expander != null) expander.cancel(); 
        	stopSelf();
    	}
    	// The CANCEL intent still goes to super.onStartCommand, which queues it for
    	// onHandleIntent, where its branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
    public void onDestroy() 
    {
    	// A loader that is still running or pending is marked cancelled, except while the status
    	// is SAVING, so a save in progress is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) 
    	{
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) 
    	{
    		expander.cancel();
    	}
        super.onDestroy();
    }

    
    /**
     * Returns the last loaded or expanded playlist, or whatever setPlaylist stored. It is null
     * until one of these has run.
     */
    static Playlist getPlaylist() {
    	return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so any component with a
     * ContextWrapper can use them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context); 
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context); 
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param playlist The Playlist to set 
     */
    static void setPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
	// Read the persisted status from the shared preferences
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;   		
		
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev442089.app508799.Audio76547.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_SHARED_PREF))
        {
        	// The stored string is an enum name written by persistStatus, so valueOf maps it
        	// straight back.
        	result = PlaylistStatus.valueOf(prefs.getString(STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		// Returns null for every outcome except a fresh, uncancelled, successful load, and leaves
		// the reason in status.
		Playlist playlist = null;
		
		// Instantiate the loader object
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			// The loader is stored in the field before open is called, so onStartCommand and
			// onDestroy can cancel it while the file is being read.
			try {
				// Get time now and load the playlist via the loader
				final long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				
				// Check whether loading was cancelled or failed
				if (loader.isCancelled() || loader.isFailed())
				{
					// Playlist load will be returned as null; a failed load is a loading error,
					// a cancelled one is reported by the caller.
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Check whether the playlist is stale
					final long fileAge = timeNow - loader.timestamp;
		            // Example: with maxAge 86400000 and a file stamped 90000000 ms ago, fileAge
		            // exceeds the limit and the file is STALE. A future timestamp, giving a
		            // negative age, is also stale. A maxAge of 0 or less accepts any age.
		            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
		            {
		            	// The playlist is stale. So set status to STALE and
		            	// quietly return a null playlist.
		            	setStatus(PlaylistStatus.STALE);
		            }
		            else
		            {
		            	// Get the playlist from the loader
		            	playlist = loader.createPlaylist(this);
		            	// Set status.
		            	setStatus(PlaylistStatus.FRESH);
		            }
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// Every failure, including null input, falls through to ERROR_SAVING and an error
		// broadcast; only a completed save returns early.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Mark the status as saving
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) 
			{
				// The save helper replaces the load helper in the field, and onDestroy does not
				// cancel it while the status is SAVING.
				try {
					loader.save(this, filename);
					// Save succeeded - Mark status as saved
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the fact that we saved
					broadcastSaved(filename); 
					// Returning here skips the shared failure handling below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Set the current status and persist it as a shared preference
	private void setStatus(PlaylistStatus newStatus) 
	{
		// The field and the preference are updated together, so getStatus and the broadcasts
		// report the same value.
		this.status = newStatus;
		persistStatus(STATUS_SHARED_PREF, newStatus);
	}
	
	private void broadcastError(String filename, String playlistId) 
	{
    	final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, for example CANCELLED_EXPANDING or
        // ERROR_SAVING.
        intent.putExtra(STATUS_EXTRA, status.name());
        // Filename and id are optional: expansion errors send only the id, while load and save
        // errors send only the filename.
        if (filename != null)
        {
        	intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) 
	{
    	final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	private void persistStatus(String preferenceName, PlaylistStatus status)
	{
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app508799.Audio76547.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) 
        {
        	final SharedPreferences.Editor editor = prefs.edit();  
        	if (editor != null)
        	{
        		editor.putString(preferenceName, status.name());
        		// commit writes synchronously, so the new status is stored before the worker moves
        		// on to its next step.
        		editor.commit();
        	}
        }
	}
}
