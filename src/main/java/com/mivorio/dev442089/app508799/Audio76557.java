package com.mivorio.dev442089.app508799;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the transport buttons and as both AudioListAdapter
 * callbacks, so a row tap arrives as onItemClick(position) and a long press as
 * onItemContextMenu(menu, position), with that same list position later used as the menu item id.
 */
public class Audio76557 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * The playlist behind the list. It is replaced as a whole on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and swapped for the service's own instance in onServiceConnected when the
     * two are isSameAs, so activity and service can end up sharing one object; read the field each
     * time rather than keeping a copy.
     */
    private Playlist playlist;
    /**
     * Root view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll offset from it.
     */
    View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved across recreation
     * so a restored activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info dialog 3 is fetching. A non-null value after recreation marks an interrupted
     * lookup, which makes onCreate pass maxAge 0 to the playlist load.
     */
    AudioItem pendingItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3; cancelled when that progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoLoader metadataTask;
    /**
     * -1 means not yet resolved; onCreate fills it from TitleResolver.getDefaultId, and both share
     * paths use it for the fallback title.
     */
    int fallbackLabelRes = -1;
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the playlist goes through the manager service (load, expand, save) instead of
     * being built inline; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set alongside playlistExpandable and restored
     * from saved state.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * attach it later; cleared once attached or hidden.
     */
    private boolean progressPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Background colour of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Tint for controls in their on state; recomputed by applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat in their off state; applyThemeColors derives it from
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries; each new run cancels the previous one, and
     * onStop cancels it as well.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set as soon as bindService is called for AudioService, before the connection arrives;
     * together with serviceBound it stops onStart from binding twice, and onStop unbinds only when
     * it is set.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrack binds
     * again whenever it is false.
     */
    private boolean serviceBound = false;

    /**
     * Player reached through the binder; null until the first connection and again after
     * onDestroy. Most playback actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection's onServiceConnected; while cacheService is null, menu actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Switches for the context-menu entries and the share action; each is checked both when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Which sound to set (1 ringtone, 2 notification, 3 alarm) while a permission prompt or the
     * system settings screen is open; -1 when none. The same numbers serve as permission request
     * codes.
     */
    private int pendingPermissionType = -1;
    /**
     * List position belonging to that pending request; -1 when none.
     */
    private int pendingTrackIndex = -1;
    private CacheClient cacheClient;
    /**
     * Reused so repeated shuffle and repeat taps replace the message on screen instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between visible and invisible, so the time blinks while
     * playback is paused; resetBlink stops it and forces the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread with the activity, so posted runnables run there; used to leave
     * onPrepareDialog before removing or showing dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * URI checked by isNewHtml: a live stream whose URI equals it skips the ShoutcastInfoTask
     * lookup and shows empty info. Saved under LastBad7Html. Being volatile, a write from another
     * thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music_controls stub and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and chooses where the playlist comes from. When the manager service is
     * idle, an expandable playlist is requested from its saved file, while a fixed one is built
     * inline from the resource arrays and shown at once. When the manager is busy, only the flags
     * are set and the refresh spinner requested, and the result arrives later through
     * PlaylistManagerReceiver. Saved state restores the track info dialog fields, the title and
     * the refresh flags first, because they affect the load below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio76557_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the music_controls layout; NO_ID keeps whatever id the
            // inflated layout itself declares, and a failed inflation hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not cached yet, and a listener is attached only when the
        // layout has the view, so a layout lacking some controls still works.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackLabelRes == -1) fallbackLabelRes = TitleResolver.getDefaultId(this);

        if (savedInstanceState != null) {
            // Starts true if the info dialog was showing; a saved pending item also sets it below.
            // Either way the playlist load that follows passes maxAge 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;

            // Dialog text is restored so onPrepareDialog can refill dialog 2 when the framework
            // shows it again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title straight away instead of waiting for the service.
            if (statusText != null) setTrackTitle(statusText);

            // The idle-manager branch below recomputes playlistExpandable; the busy branch keeps
            // these restored values.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no track to start. The index is used once, by refreshList or
            // onServiceConnected when both a playlist and the service are present, and then reset
            // to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can start playback on this path; pendingRefresh starts false on each
        // creation.
        pendingRefresh = false;
        // With the manager neither loading nor expanding, this branch decides the source; while it
        // is busy, a result broadcast is already on its way and only the flags are set.
        if (!Audio76557_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76557_track_types, R.array.Audio76557_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a plain launch passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) as
                // MAX_AGE_MILLISECS; a recreation with the info dialog up or its lookup pending
                // passes 0. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlist: built in place with the saved shuffle and repeat modes and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This id is what isSameAs comparisons against the service's playlist rely
                // on. expandPlaylist uses the same id, so both paths yield a playlist the service
                // treats as the same one.
                playlistExpander.name = "Audio76557/playlist_7";

                // addTracks returns the expander to keep using; its four arrays are the same ones
                // expandPlaylist passes to the manager.
                playlistExpander = playlistExpander.addTracks(this,
                    R.array.Audio76557_track_files,
                    R.array.Audio76557_track_titles,
                    R.array.Audio76557_track_descriptions,
                    R.array.Audio76557_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                // The service is usually not bound yet here, so a requested autoplay waits in
                // autoPlayTrack until onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the restored values stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio76557_track_types,
                        R.array.Audio76557_track_files);
            }
            // The menu does not exist yet, so this only records progressPending for
            // onCreateOptionsMenu.
            if (Audio76557_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        // 0xFFFFFFFF is the value that makes applyThemeColors take the tint from the toolbar
        // theme; onToolbarSwatchReady may later apply a real accent.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Connects to the services and broadcasts for the visible period. The player is bound only
     * when neither bound nor binding, the cache service on every start, and each receiver only
     * when its field is null, since onStop unregisters and nulls it. The closing refreshPlaybackUi
     * runs before any connection arrives, so it normally shows the stopped state until
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is not
            // already running.
            Intent intent = new Intent("com.mivorio.dev442089.app508799.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.cacheReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // reach these receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.audioServiceReceiver == null) {
            // The service's playback broadcasts: state, now-playing text, position, track change
            // and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            // Manager results, each handled in PlaylistManagerReceiver; loaded and expanded
            // deliver a playlist, not-loaded starts an expansion.
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Returning from the background re-reads the manager status for an expandable playlist:
     * EXPANDED triggers a fresh expansion, SAVED reloads the file with the one-day limit, and any
     * other status leaves things as they are. Fixed playlists are untouched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio76557_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and current track on every pause, which comes before any
        // stop.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // User is leaving the application
    }

    @Override
    public void onBackPressed() {
        // User is navigating back in the current activity
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down what onStart set up, in order: save the playlist while this.playlist is still
     * current, cancel the sync task that reads both services, unbind, then unregister receivers.
     * titleView and seekBar are cleared so the next refreshPlaybackUi and setTrackTitle look them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save when the manager already reports SAVED.
        if (playlistExpandable && Audio76557_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist(); // Save playlist for next time.
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Keyed on serviceBinding, which is set as soon as bindService is called, so a binding
        // whose connection has not arrived yet is released too; both flags reset so the next
        // onStart binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // cacheService is cleared so later menu actions fall back to startService intents.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;

        // Drops any refresh spinner; a later expansion shows it again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops the info lookup and drops the references the activity holds to the pending item
        // and the player.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track info dialog state and playlist flags that onCreate reads back. The scroll
     * offset is taken from the live dialog only while it is showing; otherwise the last stored
     * trackInfoScrollY is written. pendingItem is written only when non-null, and its presence on
     * restore marks an interrupted lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A white windowBackground counts as no swatch and leaves the music controls as they are; the
     * accent is always passed on, where white again means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowBackground, int colorAccent) {
        if (windowBackground != 0xFFFFFFFF) {
            this.toolbarColor = windowBackground;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(colorAccent);

    }

    /**
     * Builds the menu from audio_list_options_menu, pinning share to the toolbar or removing it,
     * and keeps the refresh item only when refreshNeeded. refreshItem is captured here because
     * showRefreshAction can attach the spinner only once the item exists; a spinner requested
     * earlier through progressPending is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Checks the radio items matching the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks the on item; repeat ONE_TRACK checks single, ALL_TRACKS checks
     * all, and anything else checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem radioChecked = shuffleSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioChecked != null) radioChecked.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int prefId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        prefId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        prefId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioChecked = repeatSubmenu.findItem(prefId);
                if (radioChecked != null) radioChecked.setChecked(true);
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Handles a chosen context-menu entry. The item id is the list position given in
     * onItemContextMenu and the group id picks the action; an item id of -1 or an unknown group
     * goes to the base class. onItemContextMenu adds groups 1 to 4 and 6; the inner switch also
     * handles groups 11 to 19. Every handled group returns true, even when a null playlist or
     * service made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Stores the item, then showDialog(3) shows the progress dialog whose
                // onPrepareDialog starts the lookup.
                case 6: // Get track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 1: // Set as ringtone
                    // On API 23 and later write-settings access is needed first; with it,
                    // setSoundWithPermission still checks the storage permission. The numbers 1, 2
                    // and 3 are passed along as the permission type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        String message = null;
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);
                                // An empty text falls back to the app title.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            TitleResolver.getTitle(this, fallbackLabelRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                default:
                    Intent playIntent;
                    boolean doUpdate;
                    PendingIntent pendingPlayIntent;
                    switch (type) {
                        // Download and play: nothing happens for live streams or items that are
                        // not downloadable.
                        case 11: // Download and play
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable()) {
                                    if (!audioItem.trackType.isLiveStream()) {
                                        // Request code for the play PendingIntent; the nested load
                                        // PendingIntent gets its own nextId, so the system does
                                        // not treat the two as the same PendingIntent.
                                        int requestCode = NotificationIds.nextId();
                                        Playlist pl = playlist;
                                        String title = audioItem.title;
                                        playIntent = new Intent(
                                                "com.mivorio.dev442089.app508799.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                                        if (pl != null) playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_ID", pl.id);
                                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_MANAGER_PREFIX", Audio76557_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TITLE", title);
                                        // The load intent names the playlist file and travels
                                        // inside the play intent as a PendingIntent.
                                        Intent loadIntent = Audio76557_PlaylistManager.buildLoadIntent(this, "Audio76557_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                                NotificationIds.nextId(), loadIntent, 0));
                                        // This PendingIntent is what the cache service receives,
                                        // either through queueDownload or as the AUTOPLAY_INTENT
                                        // extra.
                                        pendingPlayIntent = PendingIntent.getService(
                                                this,
                                                requestCode,
                                                playIntent,
                                                0);
                                        if (pendingPlayIntent != null) {
                                            // With the cache service bound it is called directly;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with AUTOPLAY true.
                                            if (this.cacheService != null) {
                                                cacheService.queueDownload(audioItem.uri,
                                                        false,
                                                        true,
                                                        pendingPlayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent(
                                                        "com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                                startService(downloadIntent);
                                            }

                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16: // Pause
                            // Pause and stop act only when the service is on this playlist and
                            // itemId is its current index; other rows are ignored. The start
                            // position is zeroed first.
                            doUpdate = this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId);
                            if (doUpdate) {
                                this.audioService.startPosition = 0;
                                this.audioService.setRestorePosition(false);
                                playIntent = new Intent(
                                        this.audioService.getPauseAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
                                startService(playIntent);
                            }
                            break;
                        case 17: // Stop
                            doUpdate = this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId);
                            if (doUpdate) {
                                this.audioService.startPosition = 0;
                                this.audioService.setRestorePosition(false);
                                playIntent = new Intent(
                                        this.audioService.getStopAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
                                startService(playIntent);
                            }
                            break;
                        case 19: // Delete cached
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        cacheService.removeCachedFile(audioItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                            "com.mivorio.dev442089.app508799.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                        case 12: // Download Only
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable()) {
                                    if (!audioItem.trackType.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri);
                                        } else {
                                            Intent cacheIntent = new Intent(
                                                    "com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        case 13: // Don't cache
                            if (this.playlist != null) {
                                if (this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Reset position: for the track the service is on, the player also seeks
                        // to 0; for any other row only the cache service's stored int for the URI
                        // is set to 0, which needs the cache service bound. The list redraws only
                        // when something changed.
                        case 18: // Reset position
                            if (this.audioService != null && this.playlist != null) {
                                doUpdate = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setRestorePosition(false);
                                    this.audioService.seekTo(0);
                                    if (cacheService != null) cacheService.setItemInt(this.playlist.getUri(itemId), 0);
                                    doUpdate = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemInt(this.playlist.getUri(itemId), 0);
                                    doUpdate = true;
                                }
                                if (doUpdate) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Refreshes a dialog each time it is shown. Dialog 2 copies the trackInfo fields into the info
     * view, and dialog 3 starts the lookup whose listener later calls showTrackInfo. The lookup
     * follows the track type: live streams use ShoutcastInfoTask unless isNewHtml rejects the URI,
     * assets use AssetInfoTask on a descriptor opened from the app's assets, and other tracks use
     * FileInfoTask with the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headingView;
        View lineView;
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title text.
                    if (textView != null) textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle);
                    // The next five blocks share one rule: heading, divider and text are shown
                    // only when the field is non-empty, and all three are hidden otherwise.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Wait until ready to perform scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new text is laid out; ScrollView clamps scrollTo to the content
                            // size, so scrolling now could land short.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Get Track Info
                AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    // A URI equal to lastBadHtml, or a null URI, skips straight to an empty
                    // result.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio76557LoadListener(this, audioItem));
                            this.metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Audio76557InfoListener(this, audioItem));
                            this.metadataTask = task;
                            try {
                                String dataSource = audioItem.uri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the uri as given.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path))
                                    dataSource = path + "/" + dataSource;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(dataSource)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio76557InfoFallback(this, audioItem));
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(new Audio76557InfoListener(this, audioItem));
                            this.metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and the failure reported. The removal is posted because a dialog
                    // cannot be removed while it is being prepared.
                    if (handler != null)
                        handler.post(new Audio76557ToastRunnable(this));
                }
                break;
        }
    }

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Receives a finished lookup. The task and pending item are cleared at once; the rest is
     * posted to the main thread, where progress dialog 3 is removed, the fields are filled and
     * dialog 2 is shown. Only a result other than the LoadResult.empty() instance, compared by
     * identity, adds the song title and fills trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String content = "";
                    String nl = System.getProperty("line.separator");
                    if (info != null && info != LoadResult.empty()) {
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves just "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle()
                                : item.title;
                        // A non-zero status picks the online label; listener counts and bitrate
                        // follow, one per line.
                        content = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = content;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections,
                    // and the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Creates dialog 2 around a newly inflated trackInfoView and dialog 3 as an indeterminate
     * progress dialog. Both exits from dialog 2 clear showingTrackInfo, so it is not shown again
     * after recreation. Cancelling dialog 3 cancels the lookup and removes the dialog, so the next
     * showDialog(3) builds it afresh and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Tints the playback controls. An accent of 0xFFFFFFFF means none, and the toolbar theme's
     * primary text colour is used; if the theme attribute is missing, activeColor keeps its
     * previous value. inactiveColor is the theme's secondary text colour derived from activeColor,
     * or equal to it without the theme. Shuffle and repeat start in the inactive tint until their
     * indicators are updated.
     */
    private void applyThemeColors(int accent) {
        if (accent == 0xFFFFFFFF) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.themedContext(this, themeId);
                accent = ThemeUtils.getPrimaryTextColor(toolbarContext);
                this.activeColor = accent;
            }
        } else {
            this.activeColor = accent;
        }
        this.inactiveColor = this.activeColor;
        int themeId;
        Context toolbarContext;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarContext = ThemeUtils.themedContext(this, themeId);
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts at its current index,
     * or 0 without a playlist; pause and stop just send the action. Prev and next go to the
     * service only while it is on this playlist; otherwise they move the local current index and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent playIntent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // setPlaylist comes before the PLAY intent so its TRACK_INDEX extra refers to
                    // this playlist.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    playIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    playIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    playIntent = new Intent(this.audioService.getRewindAction(), null,
                            this, this.audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    playIntent = new Intent(this.audioService.getSkipAction(), null,
                            this, this.audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76557_activity_title);
    }

    /**
     * Share: when the service has a track, the text is listening_to with its title (unless that is
     * the no_track text), plus the item's URI if shareable; otherwise it comes from the local
     * current item, and an empty result falls back to the app title. The shuffle items leave
     * result false, so the base class also sees them; repeat items report handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        // A space separates the title text from the URI only when there is title
                        // text.
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else {
                    if (this.playlist != null) {
                        int trackNumber = this.playlist.getCurrentIndex();
                        if (trackNumber != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            TitleResolver.getTitle(this, this.fallbackLabelRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first so the rebuilt list reopens at the same
                // place through refreshList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent playIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(playIntent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // No jump is made; this item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        // Fall back to the base class if not handled here.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to load Audio76557_playlist.json, passing maxAge as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.action.LOAD", null, this,
                Audio76557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76557_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The settings playlist
     * is handed over through setSharedPlaylist before the intent is sent, and the result is saved
     * and then announced as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio76557_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio76557/playlist_7";

        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio76557_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76557_track_files);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76557_track_titles);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76557_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76557_track_types);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76557_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same file
        // named just above.
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR carrying ERROR_EXPANDING, or onStop.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and scrolls to the
     * saved position. With both playlist and service present, a waiting autoPlayTrack, or else
     * pendingRefresh with track 0, plays only when the service is stopped or paused on another
     * playlist, so a paused track of this playlist is left alone. autoPlayTrack resets even when
     * nothing played; without playlist or service both wait for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76557));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean playingCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(0);
            } else {
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes; the list position lives in getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app508799.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. Because getSavedShuffleMode defaults to SEQUENTIAL when the key is
     * absent, the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists PLAYLIST_MODE and shows the optional message. The local playlist
     * reshuffles on SHUFFLE; the service's reshuffles only when its order differs, so when both
     * fields hold the same object after onServiceConnected it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioPlaylist, servicePlaylist;

        audioPlaylist = this.playlist;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) audioPlaylist.shuffle();
        }
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (audioPlaylist == null || !servicePlaylist.hasSameOrder(audioPlaylist)) // If not the same...
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Stored by enum name and persisted synchronously with commit.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // Commit the edits!
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Returns null only when getPrefs does; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
        return result;
    }

    /**
     * Same precedence as getShuffleMode: the saved mode, defaulting to OFF, wins whenever
     * preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
        return result;
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, refreshes the indicator,
     * persists REPEAT_MODE and shows the optional message; with neither service nor playlist only
     * the indicator and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) this.audioService.setRepeatMode(mode);

        if (playlist != null) this.playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // Commit the edits!
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; every other mode restores the shuffle
     * icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            Drawable drawable;
            switch (mode) {
                case SEQUENTIAL: // No shuffle
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // Off
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive, ONE_TRACK the repeat-one icon active,
     * ALL_TRACKS the repeat icon active. In the ALL_TRACKS case the later SRC_IN call replaces the
     * colorPrimary filter set just before it, so activeColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable drawable;
            switch (mode) {
                case OFF: // No repeat
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // Off
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition, or the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first completely visible row; -1, returned when no row is fully visible, is
     * stored as 0. With a playlist, the playback state name and current index are stored as well.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * action; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.action.SAVE", null, this,
                Audio76557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76557_playlist.json");
        Audio76557_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * List position to start once playlist and service are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Starts a list position. The local current index moves first; then, if the adapter has an
     * item there and the service is known, the service gets this playlist and a PLAY intent with
     * the index, starting at 0 without restoring a saved position. titleView is cleared so the
     * next title update looks it up again. An unbound service is bound with the same intent; a
     * bound one refreshes the bar now.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) this.playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", position);
            startService(startIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * When true, the first moment with both a playlist and a service plays track 0; cleared
     * afterwards.
     */
    private boolean pendingRefresh;
    /**
     * Display rotation read at creation time; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Ticks the seek bar and current time once a second. It reschedules itself only while the
     * service reports playing and stops once seekBar is null, which onStop causes. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. After connecting, the cache file
            // is chosen and Audio76557_cache.dat merged in, then a fresh CacheSyncTask replaces
            // any running one to reconcile entries with the files on disk.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio76557_cache.dat");
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio76557.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Binding callback for AudioService. On connect it refreshes the playback bar, restarts the
     * blink for a paused track of this playlist and reconciles playlists: a service with no or an
     * empty playlist is given ours, while one holding a playlist isSameAs ours has its instance
     * adopted here and in the adapter, so both share one object. A waiting autoplay or
     * pendingRefresh then plays, and the indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist resumes blinking when the activity comes back.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio76557.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (Audio76557.this.playlist.isSameAs(playlist)) {
                    Audio76557.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // autoPlayTrack takes priority over pendingRefresh, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Brings the playback bar in line with the service; the seek bar is looked up again on each
     * call. Only while the service is on this playlist is the bar enabled, its maximum set to the
     * duration and both times shown, with the ticker started when playing. Otherwise everything
     * resets to zero, the title to no_track, the blink stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, nothing is shown, or the shown text is no_track, so now-playing or
                    // error text already on screen stays.
                    if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getTrackTitle());
                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    // A duration of -1 shows 0:00 as the total.
                    position = this.audioService.getDuration();
                    time = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(time);
                    if (audioService.isPlaying()) this.seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time label follows the thumb whenever the service is known.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; a missing view makes these setters do nothing.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Also records the text in statusText, which is saved in instance state and compared against
     * no_track elsewhere.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; it has no side effect.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name; the full path comes from the service.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto a newly loaded copy while keeping its place. When the service's
     * playlist is not isIdentical to this.playlist but isSameAs the new copy, its current index is
     * kept if its item there is still the playing item; otherwise the playing item is searched in
     * the new copy by item, then by URI. A service playlist not isSameAs the new copy returns
     * early, leaving the service untouched. Playback state is copied before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 and its item 3 is the playing item, so 3
                    // is used as is; if the index were -1 instead, the playing item would be
                    // searched in the new copy, and a match at 5 makes 5 current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in the new copy, such as -1 when the track is gone,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the service's playlist isSameAs ours, whatever its playback state; most UI updates
     * are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Acts only when currentTimeView is cached; the view is forced visible because the blink may
     * have stopped in its invisible phase.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. A playing service
     * counts only when it is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds entries for a valid row, using the row position as item id and a group id per action
     * that onContextItemSelected dispatches on. Track info (group 6) needs a non-null item;
     * ringtone (1) also needs telephony; notification (2), alarm (3) and share (4) follow their
     * switches. An invalid position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds share text for an item. Non-empty artist, album and year go in brackets after the
     * title, comma separated, in that order; a shareable item then gets its URI after a space.
     * Without a title the URI alone is used. The result is always formatted through listening_to.
     * Example: title T, artist A, empty album, year Y, shareable with URI U gives "T (A, Y) U".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistName = audioItem.artist;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                String albumName = audioItem.album;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                String yearName = audioItem.year;
                boolean hasYear = yearName != null && yearName.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) title += ", " + albumName;
                        if (hasYear) title += ", " + yearName;
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) title += ", " + yearName;
                    } else if (hasYear) {
                        title += yearName;
                    }
                    title += ")";
                }
                if (audioItem.isShareable()) {
                    message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    message = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) message = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Below API 23 write-settings access comes with the app, so the result is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Records the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there; Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev442089.app508799"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Result of the write-settings screen: resultCode is not used; the access is checked again
     * instead. With access, the stored request continues into setSoundWithPermission; without it,
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by setSoundWithPermission, mapped here to
     * RingtoneManager types. The pending index is read before the fields are cleared, which
     * happens for every request code, granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Second gate, the storage permission. The request is stored first because the prompt answers
     * later through onRequestPermissionsResult. When a rationale is advised, a dialog explains
     * first; otherwise the system prompt is shown directly, with permissionType as request code.
     * With the permission already granted, the sound is set now and the pending state cleared.
     */
    private void setSoundWithPermission(int permissionType, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            boolean isExplanationRecommended = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (isExplanationRecommended) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(Audio76557.this, new String[]{permission}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Two-button prompt shared by both permission flows; the same listener gets OK and Cancel and
     * tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after checking, in order: external
     * storage mounted, a playlist, an item at a valid index, not a live stream, and telephony for
     * ringtones only. Each failed check shows its own toast. The item, playlist folder and
     * RingtoneManager type travel in the intent.
     */
    private void setRingtoneOrSound(int trackIndex, int soundType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Telephony counts as present when TelephonyManager is unavailable; otherwise a phone type of
     * PHONE_TYPE_NONE means none, which both hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null
            ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
            : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * If the refresh item is not created yet, progressPending remembers the request for
     * onCreateOptionsMenu; otherwise the spinner layout replaces the item's view at once.
     */
    private void showRefreshAction() {
        progressPending = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
    }

    /**
     * Restores the normal refresh item and cancels any remembered spinner request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Reconciles cache entries for every playlist item in the background and reports through its
     * Boolean result whether the list needs redrawing. It reads the activity's fields from the
     * worker thread and checks isCancelled between items, so a cancel from onStop or from a new
     * run stops it at the next item. With the player bound, it also aligns per-item play states
     * with the service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio76557 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyChanged = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean cacheInBackground = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    // Play states follow the service only for the item it is on, and only when it
                    // holds this playlist; otherwise AudioItem.empty() stands in as the selection.
                    boolean playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selectedItem = playlistLoaded
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isSelected = item.isSameAs(selectedItem);
                        // Get item and update UI in case state is different from what's displayed.
                        if (activity.cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A pinned entry is unpinned when caching is off or its file is gone;
                            // an unpinned DOWNLOADED entry is pinned when caching is on and the
                            // file exists, and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    notifyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheItemState.NONE);
                                }
                                notifyChanged = true;
                            }
                            final CacheItem.CacheItemState state = cacheItem.state;
                            // QUEUED items restart their download when resuming queued downloads
                            // is enabled, but only if downloadable and not live.
                            if (cacheInBackground && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                // Reset the state to stopped.
                                if (!playlistLoaded || !isSelected) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheItemState.STOPPED);
                                    notifyChanged = true;
                                }
                            }
                        }
                        // The current item's entry takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change when stopped.
                        if (playlistLoaded && isSelected) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemState(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                notifyChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(fromUri, CacheItem.CacheItemState.PAUSED);
                                notifyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the pin and download checks run.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        // Get item and update UI in case state is different from what's displayed.
                        if (activity.cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    notifyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheItemState.NONE);
                                }
                                notifyChanged = true;
                            }
                        }
                    }
                }
            }
            return notifyChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyChanged = (Boolean) result;

            // A cancelled run never touches the list.
            if (!isCancelled() && notifyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the service's playback broadcasts to the screen, ignoring every one while the
     * service is on another playlist. STATE_CHANGED maps Stopped, Playing, Preparing and Paused
     * onto buttons, seek bar, title and blink, then redraws the list so rows show the new state;
     * the state name is parsed with valueOf, which throws for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Stopped clears the title to an empty string unless it already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing:
                        // Preparing already shows the pause button and resets progress while the
                        // track loads.
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION counts as 0; nothing updates while seekBar is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev442089.app508799.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // blanks the title instead, unless no_track is already shown.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot until the next title update.
                String error = intent.getStringExtra(
                    "com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Listens for the two SetRingtoneService outcomes; both actions are matched and neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every cache broadcast redraws the list; LOADED also starts a new CacheSyncTask, replacing a
     * running one, while the cache service is bound.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            // A newly loaded cache file is checked again against the files on disk and the player.
            if ("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheBound) {
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio76557.this;
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Applies manager results. On PLAYLIST_LOADED and PLAYLIST_EXPANDED the shared playlist
     * replaces this.playlist, keeping the current shuffle and repeat modes, is synced into the
     * service and shown, and is set on the service when it had no playlist or the old one. LOADED
     * also saves it back and refreshes the playback bar; EXPANDED hides the spinner even when no
     * playlist came back. NOT_LOADED starts an expansion; ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so it compares the service with the old
                // playlist.
                boolean driveAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76557_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back with the modes just applied.
                    savePlaylist();
                    if (driveAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist. It is not ready.
                expandPlaylist();
            } else if ("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload the playlist.
                boolean driveAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // As for LOADED, the current modes are read before the swap so the saved ones from
                // the file do not take over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76557_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (driveAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev442089.app508799.Audio76557.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field; the status name is parsed with valueOf,
                // which throws for a name that is not a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
