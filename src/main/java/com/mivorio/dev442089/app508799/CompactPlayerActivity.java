package com.mivorio.dev442089.app508799;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shared body of the compact player screens (Audio76547, 76549, 76550, 76555, 76556): lists the
 * screen's own playlist, drives AudioService over a bound connection and local broadcasts, and
 * shows track info for a long-pressed track. Each screen names its playlist manager, resources
 * and playlist label, keeps its own track info fields and creates its own track info helpers.
 */
public abstract class CompactPlayerActivity extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    private final String screenName;
    private final int playlistLabel;
    private final Class<?> managerClass;
    private final int titleId;
    private final int rowLayoutId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    /**
     * Holds bindService's result, so unbindService is called only for a bind that succeeded.
     */
    private boolean serviceBound;
    private boolean playlistExpandable;
    /**
     * The item whose info dialog 3 is fetching; it is read once when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 can cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * Restored after layout each time dialog 2 is prepared, and reset to 0 by every new lookup.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created on the main thread with its looper, so runnables posted from the info tasks'
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The screen's name (as in its manager's actions and its playlist file), the k of its
     * playlist label "name/playlist_k", its playlist manager, its title string, its row layout
     * and its four track arrays.
     */
    protected CompactPlayerActivity(String screenName, int playlistLabel, Class<?> managerClass, int titleId, int rowLayoutId,
                                    int filesId, int titlesId, int descriptionsId, int typesId) {
        this.screenName = screenName;
        this.playlistLabel = playlistLabel;
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    // The screen's playlist manager: whether it is loading (or expanding), whether it is saving
    // (or expanding), and the playlist it holds.
    protected abstract boolean isPlaylistLoading();

    protected abstract boolean isPlaylistSaving();

    protected abstract Playlist getManagedPlaylist();

    protected abstract void setManagedPlaylist(Playlist playlist);

    /**
     * Fills the screen's track info fields for a stream lookup (songTitle and status are empty
     * when it brought no statistics) and marks them ready.
     */
    protected abstract void setTrackInfo(AudioItem item, String songTitle, String status);

    protected abstract boolean isTrackInfoReady();

    /**
     * Fills dialog 2's sections from the screen's track info fields.
     */
    protected abstract void showTrackInfoFields();

    // The screen's own track info helpers (its LoadListener, InfoListener, InfoFallback and ToastRunnable).
    protected abstract ShoutcastInfoTask.LoadListener newStreamInfoListener(AudioItem item);

    protected abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    protected abstract Runnable newAssetFailedRunnable(AudioItem item);

    protected abstract Runnable newNoItemRunnable();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the playlist from the resource arrays, or asks the playlist manager for the saved
     * copy when the arrays name a playlist to expand; binding and receivers are set up in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because onStart registers the receivers through it and onStart always
        // runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        controlsViewStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking a new
        // one.
        controlsViewStub.setInflatedId(View.NO_ID);
        controlsViewStub.inflate();

        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        // This screen offers no shuffle or repeat, so their indicators are hidden.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service holds this playlist.
                if ((fromUser) && (isPlayingCurrentPlaylist())) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Decides where the playlist lives: expandable lists go through the manager and its saved
        // file, the others are built here from the arrays.
        playlistExpandable = Playlist.isExpandable(this, typesId, filesId);

        // If the manager is already loading or expanding, this instance waits for its broadcast
        // instead of starting another load.
        if (!isPlaylistLoading()) {
            if (playlistExpandable) {
                // 86400000 ms is 24 hours, the maximum age of the saved playlist file.
                Intent loadIntent = new Intent(managerAction("LOAD"), null, this, managerClass);
                loadIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", playlistFile());
                loadIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = screenName + "/playlist_" + playlistLabel;
                // addTracks returns the expander to continue with, so its result replaces the
                // local variable.
                expander = expander.addTracks(this, filesId, titlesId, descriptionsId, typesId);
                // Name and id are set the same way in expandPlaylist; keep both places in step.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding here and unbinding in onStop pairs them for each visible period.
        if (!serviceBound) {
            serviceBound = bindService(new Intent(this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks make a repeated onStart register each receiver only once; onStop clears
        // them again.
        if (null == audioReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (null == playlistReceiver) {
            IntentFilter intentFilter = new IntentFilter(managerBroadcast("PLAYLIST_LOADED"));

            intentFilter.addAction(managerBroadcast("PLAYLIST_NOT_LOADED"));
            intentFilter.addAction(managerBroadcast("PLAYLIST_EXPANDED"));
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Before the service connects audioService is null, so this shows the reset controls until
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, so two writes never
     * race.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!isPlaylistSaving())) {
            Intent saveIntent = new Intent(managerAction("SAVE"), null, this, managerClass);
            saveIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", playlistFile());
            // The playlist is handed over before the intent is sent, so the manager finds it when
            // it handles SAVE.
            setManagedPlaylist(playlist);
            startService(saveIntent);
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // onServiceDisconnected does not run on a normal unbind, so the reference is dropped
            // here.
            audioService = null;
        }

        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    // The manager's actions and broadcasts, and the playlist file, carry the screen's name.
    private String managerAction(String action) {
        // For example, screen "Audio76547" and action "LOAD" give
        // "com.mivorio.dev442089.app508799.Audio76547.PlaylistManager.action.LOAD", and its file
        // is "Audio76547_playlist.json".
        return "com.mivorio.dev442089.app508799." + screenName + ".PlaylistManager.action." + action;
    }

    private String managerBroadcast(String broadcast) {
        return "com.mivorio.dev442089.app508799." + screenName + ".PlaylistManager.broadcast." + broadcast;
    }

    private String playlistFile() {
        return screenName + "_playlist.json";
    }

    /**
     * An empty playlist with this screen's name and id is handed to the manager, which fills it
     * from the resource arrays and saves it; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(managerAction("EXPAND"), null, this, managerClass);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = screenName + "/playlist_" + playlistLabel;
        expander.id = getClass().getName();
        // The empty list is in the manager before the intent is sent, so the manager can fill it
        // when it handles EXPAND.
        setManagedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID", filesId);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", playlistFile());
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    private void refreshList() {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (null == adapter) {
            adapter = new AudioListAdapter(this, this, this, playlist, rowLayoutId);
            // The rows of this screen show no cache items.
            adapter.setShowCacheItems(false);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False until the service is bound and a playlist has been built or loaded.
        return (null != audioService) && (null != playlist) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Shows the service's track, times and buttons while it holds this playlist; otherwise the
     * controls are reset and "no track" is shown.
     */
    private void updatePlayerUi() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean playing = false;

        if (isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // Position and duration are -1 while unknown; the seek bar takes those as 0 and the
            // formatter shows them as 0:00.
            int duration = audioService.getDuration();
            int position = audioService.getCurrentPosition();

            // Preparing counts as playing, so the pause button shows while a track is still being
            // prepared.
            playing = (state == AudioService.PlaybackState.Preparing) || (state == AudioService.PlaybackState.Playing);
            seekBar.setEnabled(audioService.hasTrack());
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            setText(R.id.time_current, TimeFormatter.format(position));
            setText(R.id.time_total, TimeFormatter.format(duration));
            setText(R.id.track_title, audioService.getTrackTitle());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
            setText(R.id.track_title, getString(R.string.no_track));
        }

        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the playlist to the service and asks it to play that index from the start.
     */
    private void playTrack(int index) {
        if ((null != playlist) && (null != audioService) && (playlist.isValidIndex(index))) {
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            // Position 0 with restoring turned off makes a tapped row always start from the
            // beginning, never from a saved position.
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", index);
            startService(playIntent);
        }
    }

    /**
     * Prev and next act only while the service holds this list, never on another screen's list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Play resumes or starts the list's current track.
            case R.id.play:
                // Without a bound service or a built playlist the button does nothing.
                if ((null != audioService) && (null != playlist)) {
                    audioService.setPlaylist(playlist);

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);

                    playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    startService(playIntent);
                }
                break;

            case R.id.pause:
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, AudioService.class));
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, AudioService.class));
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    /**
     * The menu group says which action was picked and the item id carries the track position; the
     * adapter adds the play, pause and stop items after this one.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && (playlist.isValidIndex(position))) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 marks track info, and the item id carries the row position that
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();

        switch (menuItem.getGroupId()) {
            case 6:
                if (null != playlist) {
                    // The position was checked with isValidIndex when this group's item was added
                    // to the menu.
                    pendingItem = playlist.getItem(trackIndex);
                    // Preparing dialog 3 starts the lookup for pendingItem.
                    showDialog(3);
                }
                return true;

            // Groups 14 and 15 both play the row's track from the start.
            case 14:
            case 15:
                playTrack(trackIndex);
                return true;

            // Pause and stop act only on the row the service is playing from this list.
            case 16:
                if ((isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                return true;

            case 17:
                if ((isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Called from the info tasks' callbacks; the dialogs are changed only through the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing the task and pending item first means a later cancel of the progress dialog
        // finds nothing left to cancel.
        infoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog closes the progress dialog and drops it from the managed dialogs,
                // so it is not restored with the activity.
                removeDialog(3);

                String songTitle = "";
                String status = "";

                // A null or empty result means no stream statistics: only the item's own title and
                // description are shown.
                if ((null != result) && (result != LoadResult.empty())) {
                    String separator = System.getProperty("line.separator");

                    songTitle = result.getSongTitle();
                    // A status of 0 shows offline; any other value shows online.
                    status = getString((0 != result.status) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }

                // A new lookup always opens the description at the top.
                trackInfoScrollY = 0;
                setTrackInfo(item, songTitle, status);
                showDialog(2);
            }
        });
    }

    /**
     * The track's own (or the song's) title goes below the item title, separated by a blank line.
     */
    protected String addTrackTitle(String title, String trackTitle) {
        if ((null != trackTitle) && (trackTitle.length() > 0)) {
            String separator = System.getProperty("line.separator");

            title = title + separator + separator + trackTitle;
        }

        return title;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView exists only once dialog 2 has been created, and setInfoText and
                // showInfoSection rely on it; onPrepareDialog always runs after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancelled lookup delivers nothing.
                        if (null != infoTask) {
                            infoTask.cancel(true);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 is what starts the track info lookup: live streams are queried on their
     * server, assets are opened from the playlist folder, other items are read as files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fields are filled only once a lookup has marked them ready; until then the dialog keeps
        // the layout's own text.
        if ((2 == id) && (isTrackInfoReady())) {
            showTrackInfoFields();

            // Scrolling is posted so it runs after layout.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (3 == id) {
            // Read once into a local, because showTrackInfo clears the field when the lookup
            // finishes.
            final AudioItem item = pendingItem;

            if (null == item) {
                // Posted rather than run at once, so it runs after the dialog has been shown.
                handler.post(newNoItemRunnable());
            } else if (item.trackType.isLiveStream()) {
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(newStreamInfoListener(item));
                infoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{item.uri});
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(newTrackInfoListener(item));
                infoTask = assetTask;
                // An empty folder means the asset root.
                String assetFile = (playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);

                try {
                    // openFd throws for missing assets and for compressed ones; both cases end in
                    // the failure runnable.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                } catch (IOException e) {
                    handler.post(newAssetFailedRunnable(item));
                }
            } else {
                FileInfoTask fileTask = new FileInfoTask(newTrackInfoListener(item));
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * Shows the title section; an empty title is shown as "no title".
     */
    protected void showInfoTitle(String title) {
        setInfoText(R.id.title_text, ((null != title) && (title.length() > 0)) ? title : getString(R.string.track_has_no_title));
    }

    private void setInfoText(int viewId, String text) {
        ((TextView) trackInfoView.findViewById(viewId)).setText(text);
    }

    /**
     * A section (heading, divider and text) is shown only when its text is not empty.
     */
    protected void showInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = (((null != text) && (text.length() > 0)) ? View.VISIBLE : View.GONE);

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        trackInfoView.findViewById(textId).setVisibility(visibility);
        setInfoText(textId, text);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored so they never change this
            // screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED".equals(action)) {
                updatePlayerUi();
                // isPlayingCurrentPlaylist needs a playlist, and every place that sets one calls
                // refreshList, so the adapter exists here.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra resets the bar to 0.
                int seekPosition = intent.getIntExtra("com.mivorio.dev442089.app508799.extra.SEEK_POSITION", 0);

                ((SeekBar) findViewById(R.id.seekbar)).setProgress(seekPosition);
                setText(R.id.time_current, TimeFormatter.format(seekPosition));
            } else if ("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT");

                setText(R.id.track_title, ((null == title) || (title.length() == 0)) ? getString(R.string.no_track) : title);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (managerBroadcast("PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved list, so a fresh one is expanded.
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both leave the result in the manager,
                // where it is read.
                Playlist loadedPlaylist = getManagedPlaylist();

                // A null result leaves the current list and controls unchanged.
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    refreshList();
                    updatePlayerUi();
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // A service playing this list keeps its own object, which this screen then adopts so
            // both share the current index.
            if (isPlayingCurrentPlaylist()) {
                playlist = audioService.getPlaylist();
                refreshList();
            }

            updatePlayerUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBound stays true, so onStop still unbinds and the binding can reconnect
            // later.
            audioService = null;
        }
    };
}
