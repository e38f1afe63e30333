/*
 * Runs the audio list screen: it builds or loads a playlist of bundled tracks, shows it in a
 * RecyclerView, and controls playback by sending intents to a bound AudioService. The playlist
 * field, the bound audio service and the bound cache service are the shared state. Nearly every
 * method reads them, and each may be null until its binding or load completes. onCreate builds the
 * playlist or asks the playlist manager service to load or expand it. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Replies from the manager and from the services arrive on those receivers,
 * which swap in the new playlist, sync it with the service and redraw the list. Context menu
 * groups route one track to sound setting, sharing, a track info dialog or cache actions.
 */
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

import com.mivorio.dev442089.app508799.Playlist.RepeatMode;
import com.mivorio.dev442089.app508799.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators. It also receives row clicks and row context menu requests from AudioListAdapter,
 * whose constructor in refreshList is given this activity three times.
 */
public class Audio76558
    extends MivorioActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance of this screen because it is static.
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance when the activity is being kept across
     * a configuration change, and set back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Obtained in onCreate. Every receiver in onStart is registered on it, so it must be set
     * before onStart runs, and the receivers only see broadcasts sent inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Audio
    private Playlist playlist;
    /**
     * Assigned in onCreate. Many methods call recyclerView.getAdapter() without a null check, so
     * this must be set before any of them can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced on every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is kept. Each place that starts a new one cancels the previous one
     * first, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * -1 means not yet resolved. onCreate fills it from TitleResolver, and the share actions use
     * it to look up a fallback title when no track text is available.
     */
    int defaultTitleResId = -1;
    /**
     * True when the bundled track arrays need expanding by the playlist manager service. It
     * chooses between loading and building in onCreate, and it gates the reload in onRestart and
     * the save in onStop. It is carried through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh menu item is kept or removed. It is set
     * when the playlist is expandable and is carried through instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers a request to show the refresh spinner that was made before the options menu
     * existed. onCreateOptionsMenu then starts the spinner once refreshMenuItem is available.
     */
    private boolean startProgress;
    private MenuItem refreshMenuItem;
    /**
     * One Toast instance is reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view was missing. Several
     * places compare it to the no_track string to decide whether to refresh or clear the title.
     */
    private String statusText;
    /**
     * -1 means no request is pending. Otherwise it holds the sound type 1, 2 or 3, which also
     * serves as the permission request code. pendingTrackIndex holds the matching track. Both are
     * reset together on every exit path.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // Caching
    private CacheClient cacheClient;

    // Theming
    private int toolbarColor;
    /**
     * Starting values only. applyToolbarColors, run at the end of onCreate and again when the
     * toolbar swatch is ready, replaces both from the theme or the swatch accent.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service binding and intents
    private boolean audioBound = false;
    /**
     * Set to true whenever a bind is issued. It stops onStart from binding twice, and onStop
     * unbinds only while it is set.
     */
    private boolean audioConnecting = false;
    /**
     * Taken from the service binder in onServiceConnected and cleared in onDestroy. Callers check
     * it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Feature flags
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * When set, refreshList or onServiceConnected plays track 0 once both the playlist and the
     * service exist. onCreate always clears it, so only autoPlayTrack can start playback from the
     * launch intent.
     */
    private boolean autoPlayPending;
    /**
     * A track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used at
     * most once: whichever of refreshList or onServiceConnected sees both the playlist and the
     * service first plays it, if allowed, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Toggled by the blink runnable so that successive runs alternate between showing and hiding
     * the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so its runnables run on that thread. showTrackInfo and
     * the dialog fallbacks post here so their UI work is done on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback is paused on this playlist. Each run flips the visibility of the
     * current time text, and stopTitleBlink stops it and forces the text visible again.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and copies it into the seek bar and the time text. It reschedules
     * itself one second later only while the service reports playing, so the loop ends on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Either null ends the loop without rescheduling. This happens after onStop clears
            // seekBar or onDestroy clears audioService.
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getCurrentPosition();
            // A position of -1 means the service has none yet. The time text then shows 0:00
            // instead of a formatted value.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Schedule another update in 1 second
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles the connection to AudioService. It refreshes the controls, restarts the pause blink,
     * and reconciles the service's playlist with this screen's playlist. Then it plays any track
     * still waiting from the launch intent and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioBound = true;
            // Runs before the playlist reconciliation below. The playback UI therefore reflects
            // whatever the service already holds, and the playlist hand-off comes after.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Give the service our playlist, or adopt the service's copy of the same playlist
                Playlist p = audioService.getPlaylist();
                // An empty service is simply given this playlist. If the service already holds the
                // same playlist, this screen adopts the service's instance and points the adapter
                // at it, so the list and the service share one object. A different non-empty
                // playlist in the service is left alone.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // The launch intent's track wins over the generic auto-play flag. Both are cleared
                // after one use, so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn here because getShuffleMode and getRepeatMode can fall back to the service's
            // values, which only become available once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };
    /**
     * On connection, it points the cache service at its files and then starts a CacheSyncTask. The
     * task reconciles cache records with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Both cache-file calls run before the sync task is started below, so the task works
            // on the records they produce.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio76558_cache.dat");
            // Any task still running from an earlier connection is cancelled, so only one sync
            // runs at a time.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio76558.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A lost connection also drops the cache client. audioCacheService itself is left as
            // it was.
            cacheClient = null;
        }
    };
    /**
     * Builds the share text for one track. The title gets a parenthesised list of whichever of
     * artist, album and year are present, joined by ", ". The URI is appended if the item is
     * shareable. For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". With no title, the URI alone is used, and with neither the text is empty. The result
     * is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";
                    if (hasArtist) {
                        t += artist;
                        if (hasAlbum) {
                            t += ", " + album;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t += album;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                if (item.isShareable()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                s = t;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }
    /**
     * Asks for storage write access before setting a track as a system sound. The sound type (1
     * ringtone, 2 notification, 3 alarm) is stored in pendingPermissionRequest and the track index
     * in pendingTrackIndex. onRequestPermissionsResult and onActivityResult read them back.
     */
    private void requestRingtonePermission(int type, int trackIndex)
    {
        // The pending values are stored before any branch, so that the dialog path and the
        // asynchronous permission callback can read them back later.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Ask for the storage permission, explaining why if needed
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            else
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest holds the sound type, so it
                                        // serves as the request code, the same as in the direct
                                        // request above.
                                        ActivityCompat.requestPermissions(Audio76558.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // We do not have permission to set the ringtone
                                        pendingTrackIndex = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingTrackIndex = -1;
                                pendingPermissionRequest = -1;
                            }
                        });
            }
        }
        else
        {
            // Permission already granted
            switch (type)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingTrackIndex = -1;
            pendingPermissionRequest = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAge is the maximum
     * age in milliseconds. 0 is passed when track info must be restored, and one day (86,400,000
     * ms) otherwise. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager service gets the JSON file name and the maximum age in milliseconds. The
        // outcome comes back to PlaylistManagerReceiver as a broadcast, not to this call.
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.action.LOAD", null, this, Audio76558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76558_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Fills the fields that onPrepareDialog shows. With no result, or with the LoadResult.empty()
     * instance (compared by reference), only the item title is used and the stream section is
     * empty. Otherwise a non-empty song title is added after two line separators, and five status
     * lines are built from the result's counters. Artist, album and year are always cleared here,
     * so those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult result)
    {
        if (result == null || result == LoadResult.empty()) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // The status value picks online when it is non-zero and offline when it is zero.
            this.trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    /**
     * Called when track info loading finishes. It clears the pending task and item and posts the
     * UI work to the handler. The posted step removes the progress dialog 3, fills the fields,
     * resets the scroll position and shows dialog 2, whose contents onPrepareDialog then writes.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the toolbar icon color. SEQUENTIAL and any other
     * mode restore the shuffle drawable in the dimmer accent color.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        switch (mode)
        {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String statusMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When the service holds the very same object, it was just shuffled above and
                // already has the same order, so it is not shuffled a second time. A separate copy
                // whose order differs is shuffled on its own.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call made right after this
                // reads the new value.
                edit.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }
    /**
     * Each mode gets its own look. OFF uses the repeat drawable in the accent color, ALL_TRACKS
     * uses the same drawable in the toolbar icon color, and ONE_TRACK uses the repeat-one drawable
     * in the toolbar icon color.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (mode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator and saves the
     * mode under REPEAT_MODE, which loadRepeatMode reads back. The message is shown only if it is
     * non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service holds this screen's playlist. Playback of another playlist therefore still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only when the cache service is bound, the name is non-empty and the file the cache
     * service maps it to exists on disk.
     */
    private boolean isFileCached(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                (new File(audioCacheService.getFilePath(fileName))).exists();
    }

    // Track info

    int trackInfoScrollY;
    /**
     * The track info fields are filled by setTrackInfo or restored in onCreate, drawn by
     * onPrepareDialog and written to the bundle in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and if present at restore, the playlist is reloaded with no age limit.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoLoader pendingTask;
    /**
     * A stream URL whose metadata lookup is skipped. onPrepareDialog shows the empty result
     * straight away for it. It is volatile so that a value written on another thread is seen by
     * the UI thread, and it is carried through instance state.
     */
    volatile String lastFailedUrl;
    /**
     * False for a null URL or one equal to lastFailedUrl, and true otherwise.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel clear it, and it
     * is carried through instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Explains why the app needs to change system settings, then opens the system screen for this
     * package. The outcome arrives in onActivityResult with request code 50. The pending fields
     * are stored as in requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app. Request
                                // code 50 is the one onActivityResult waits for before resuming
                                // the sound-setting flow.
                                intent.setData(Uri.parse("package:com.mivorio.dev442089.app508799"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackIndex = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackIndex = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    /**
     * Makes the service use localPlaylist while keeping the service's position. The steps below
     * only run when the service's playlist is not already identical to the current playlist but is
     * the same as localPlaylist. The current index comes from the service's playlist if that entry
     * matches the service's current item. Otherwise the current item is looked up in localPlaylist
     * by item, then by URI. For example, if the service is on item X with index 4 but its entry 4
     * is not X, and X sits at 7 in localPlaylist, index 7 is selected.
     */
    private void syncPlaylist(Playlist localPlaylist)
    {
        // Update audio service's playlist
        if (audioService != null && localPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.validate();
                // Service has a different playlist from our saved playlist
                if (!p.isIdentical(playlist)) {
                    if (!p.isSameAs(localPlaylist)) {
                        // A service on a different playlist is left alone, and localPlaylist is
                        // not installed.
                        return;   // Playlists do not match
                    }
                    // Select the track the service is on
                    int i = p.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(p.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = localPlaylist.indexOf(item);
                            if (i == -1) {
                                i = localPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1 from the lookups fails this check, so localPlaylist keeps its
                    // own current index.
                    if (localPlaylist.isValidIndex(i)) {
                        localPlaylist.setCurrentIndex(i);
                    }
                }
                // Copying the service's state lets the list show play or pause on the right row. A
                // service with no playlist skips this and just receives localPlaylist below.
                localPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created on first use and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ((toast != null)) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means no swatch is available, so the icon color comes from the toolbar
     * theme's primary text color, if the theme attribute resolves. The accent color for shuffle
     * and repeat is the theme's secondary text color derived from it. Transport buttons, title and
     * times get the icon color, and shuffle and repeat get the accent color.
     */
    private void applyToolbarColors(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            toolbarIconColor = accent;
        }
        accentIconColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), toolbarIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(toolbarIconColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(toolbarIconColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(toolbarIconColor);
    }
    /**
     * Each check must pass before the track is handed to SetRingtoneService: storage is mounted, a
     * playlist exists, the index is valid, and the track is not a live stream. A ringtone also
     * needs telephony. Each failure shows its own toast instead. The service gets the item, the
     * playlist folder and the RingtoneManager type, and it reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, final int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        // Notification and alarm sounds need no phone. Only the ringtone type is
                        // refused on a device without telephony.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Audio76558.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_TYPE", soundType);
                            Audio76558.this.startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audio76558.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(Audio76558.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio76558.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio76558.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio76558.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    /**
     * Marks the track as current, gives the service the playlist with no position restore, and
     * sends the play action with the index. It binds the service if that is not done yet, and
     * otherwise refreshes the controls at once. The item is looked up through the adapter, so
     * without an adapter only the index changes and nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;
            if (!this.audioBound) {
                this.audioConnecting = true;
                // Binding with the same intent connects this screen. onServiceConnected then
                // refreshes the controls.
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }
    /**
     * The time view is looked up lazily and cached, and a missing view is skipped silently.
     */
    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws. setAsSound
     * passes only these three.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons against
     * no_track still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
    /**
     * Installs a fresh playlist shell as the manager's current playlist, with no tracks added
     * here, unlike the onCreate build path. It then asks the manager to expand it from the four
     * resource arrays and save the result to the JSON file. The spinner started here is stopped by
     * the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio76558_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio76558/playlist_9";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The shell is put in place through the static setter before the EXPAND intent is sent.
        Audio76558_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76558_track_files);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76558_track_titles);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76558_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76558_track_types);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76558_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls back to the saved row. A waiting auto-play runs only when the service is stopped, or
     * is paused on a different playlist. For example, a service paused on this same playlist is
     * not restarted, and the pending request is still cleared.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio76558));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean shouldPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist);
                if (shouldPlay) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean shouldPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist);
                if (shouldPlay) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    /**
     * Stored in a named file shared by the shuffle and repeat settings. This is separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app508799.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Defaults to OFF when nothing is saved. Enum.valueOf throws if the stored text is not a
     * RepeatMode constant name.
     */
    private RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }
    /**
     * Defaults to SEQUENTIAL when nothing is saved. The stored text must be a ShuffleMode constant
     * name, or valueOf throws.
     */
    private ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads from getPreferences, the activity's private file, which is not the one getPrefs uses.
     * With no saved value the list scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1, returned when no row is fully visible, is stored as
     * 0. With a playlist it also stores the playback state name and the current index. Nothing is
     * written without a layout manager.
     */
    private void saveListPosition()
    {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Used on a stop broadcast. It looks the seek bar up if onStop had cleared it, then resets the
     * bar and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * playing. Every control here uses this to tell its own playlist apart from one started
     * elsewhere.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so this always
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        // Check if we are allowed write system settings permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing TelephonyManager counts as having telephony. Only a manager reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item present, its spinner view is shown at once. Otherwise startProgress is
     * set, so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean needStartProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            needStartProgress = true;
        }
        startProgress = needStartProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * Looks up the seek bar on every call, since onStop clears it. When the service holds this
     * playlist, the bar is enabled and sized to the track duration, and position, times, title and
     * buttons are copied from the service. Polling starts while playing, and a seek listener is
     * installed. Otherwise every control is reset to its idle state and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when it has not been shown yet or still says
                    // no_track. Text set by the now-playing broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second polling loop. progressUpdater stops rescheduling
                        // itself once the service is no longer playing.
                        seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only changes made by the
                // user are acted on, and seeking is sent only while the service holds this
                // playlist. The time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Idle controls must not blink, so the pause blink is stopped and the time text is
                // left visible.
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent. The manager reports back with a PLAYLIST_SAVED broadcast, which the receiver ignores.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.action.SAVE", null, this, Audio76558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76558_playlist.json");
        Audio76558_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Blinking is stopped only when the time view has already been found. The view is then forced
     * visible, because the blink may have left it hidden.
     */
    private void stopTitleBlink()
    {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position means no row, so nothing is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each menu item's id is the row position, which
     * onContextItemSelected uses as the track index, and the group number picks the action. The
     * info entry appears only for a real item. The ringtone entry also needs telephony, and each
     * sound and share entry depends on its feature flag.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76558_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * A main color of -1 leaves the controls bar background unchanged. The accent is passed on as
     * it is, so -1 there makes applyToolbarColors use theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int main, int accent) {
        if (main != -1) {
            toolbarColor = main;
            LinearLayout cont = (LinearLayout) findViewById(R.id.music_controls);
            if (cont != null) {
                cont.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the settings screen opened by requestWriteSettingsPermission.
        // If writing settings is now allowed, the stored request resumes with the storage
        // permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingTrackIndex != -1 && pendingPermissionRequest != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingTrackIndex = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Interface methods

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id. A null view, or one with an unknown id, does
        // nothing.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play) {
                // Play reinstalls this screen's playlist in the service and plays its current
                // index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service rewinds. Otherwise only the
                // local current index moves back and the list redraws, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Like prev: the service skips when it holds this playlist. Otherwise the local
                // index advances as a manual step and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle on/off
                ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat: off, one track, all tracks
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group selects the action. Every handled group
     * returns true even when its checks stopped it from acting. An id of -1, or an unknown group,
     * is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound. Write-settings access is requested first when
                // missing. Otherwise the flow goes straight to the storage permission step, which
                // calls setAsSound once storage access is granted.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                }
                // Shares the selected track's describeItem text as plain text. A missing playlist
                // or item shows an error toast, and nothing is shared.
                case 4: {
                    if (shareEnabled) {
                        String s = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                s = describeItem(item1);
                                if (s.length() == 0) {
                                    String title = TitleResolver.getTitle(this, defaultTitleResId);
                                    s = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                // Stores the item and shows the progress dialog 3. onPrepareDialog then starts the
                // matching info task for it.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            this.pendingItem = item1;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Resets the saved position of a track to 0 in the cache. If that track is the
                // current one in the service's matching playlist, the service also seeks to 0 with
                // no restore. The list is redrawn only when something changed.
                case 18: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Downloads through the bound cache service directly, or sends it a DOWNLOAD
                // intent with auto-play off when it is not bound. Live streams and
                // non-downloadable items are skipped.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service, and nothing is done without it.
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    return true;
                }
                // Removes the cached file through the bound service, or sends a DELETE intent when
                // it is not bound.
                case 19: { // Remove
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item1.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15: {
                    // Play
                    this.playTrack(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only on the track the service is currently on, and only for
                // this playlist. Any other row does nothing.
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Queues a download that plays the track once done. A PLAY intent with the index,
                // playlist id, manager action prefix, optional title and a reload PendingIntent
                // for the playlist JSON is wrapped in a PendingIntent for the cache service to
                // send later. Each PendingIntent takes a fresh request code from NotificationIds.
                // Reusing a code with an equal intent would return the same PendingIntent instead
                // of a new one.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                            int requestCode = NotificationIds.nextId();
                            Playlist p = playlist;
                            String trackTitle = item1.title;
                            Intent intent = new Intent("com.mivorio.dev442089.app508799.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_MANAGER_PREFIX", Audio76558_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio76558_PlaylistManager.createLoadIntent(this, "Audio76558_playlist.json");
                            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item1.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved fields. It then
     * obtains a playlist in one of three ways: ask the manager to load the saved JSON (expandable
     * tracks), build it directly from the resource arrays, or wait for a load the manager already
     * has in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio76558_activity_title);
        // The controls layout is inflated from a stub. If inflation returns null, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it in
            // onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler must exist in audio_main. It is used without a null check here and in many
        // later methods.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Improves performance
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitleResId == -1) {
            this.defaultTitleResId = TitleResolver.getDefaultId(this);
        }

        boolean needRestoreTrackInfo = false;
        // Fields restored from the bundle take effect before the playlist is requested. A restored
        // pendingItem means a track info fetch was interrupted, and that changes the load age
        // below.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needRestoreTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown right away, so the bar does not flash no_track
                // before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent. The result
        // will arrive as a broadcast to the receiver registered in onStart.
        if (!Audio76558_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio76558_track_types, R.array.Audio76558_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // An age of 0 is passed while track info is showing or pending, and one day
                // otherwise. For example, after a rotation during a track info fetch, maxAge is 0.
                if (this.showingTrackInfo || needRestoreTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expanding are built here on the main thread. The list is
                // filled at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio76558/playlist_9";
                expander = expander.addTracks(this, R.array.Audio76558_track_files, R.array.Audio76558_track_titles, R.array.Audio76558_track_descriptions, R.array.Audio76558_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else
        {
            // After a restore, the bundle has already set both flags, so they are only computed
            // for a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio76558_track_types, R.array.Audio76558_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio76558_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }
        // Make sure the Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the loading spinner. The Activity keeps
     * the created dialog and calls onPrepareDialog before each show, which fills it. Dialog 3 is
     * removed after each use, so it is built again every time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                Dialog dialog = null;
                // Show the track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            }
            case 3:
            {
                // Show a progress popup while getting the meta data
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running info task, drops the pending item and removes the
                // dialog. The next fetch then builds and prepares a fresh spinner.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar or removed,
     * depending on shareInMenu. The refresh item is kept and remembered only when needRefresh is
     * set, and any spinner requested earlier is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops the service reference before the superclass
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        this.pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share describes the service's current track whenever the service has one, even from another
     * playlist, with its URI added if shareable. Otherwise it describes this playlist's current
     * item. If the text is still empty, the default title is used. The shuffle entries leave
     * handled false, so the superclass is also called for them. The repeat entries count as
     * handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Built up in steps, so it starts empty and is filled by the checks below.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    String title = TitleResolver.getTitle(this, defaultTitleResId);
                    description = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so that restoreListPosition finds it on the
        // next refreshList.
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the track info fields. Each of artist, album, year, stream status and
     * description shows its heading, divider and text only when its text is non-empty, and
     * otherwise all three are hidden. Dialog 3 starts loading the pending item's info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                if (title == null || (title.length() == 0)) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description's height
                    // is known. It restores the position saved in trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // For the spinner dialog, the loader is chosen by track type: stream metadata for live
            // streams, an asset reader for bundled assets and a file reader otherwise. Each one
            // reports back through a listener that ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream URL equal to lastFailedUrl is not queried again. An empty result is
                // shown instead, which gives a dialog with only the title.
                if (item.trackType.isLiveStream())
                {
                    // Check if this string matches the last known bad url
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio76558LoadListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // Asset paths are relative to the playlist folder when one is set. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3". If openFd fails,
                    // the pending state is cleared and a fallback is posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio76558InfoListener(this, item));
                        pendingTask = task;
                        try {
                            final String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath;
                            AssetFileDescriptor afd;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + path;
                            } else {
                                fullPath = path;
                            }
                            afd = getAssets().openFd(fullPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio76558InfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new Audio76558InfoListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel or restore, the spinner is
                // removed and the failure reported by posting, because it cannot be dismissed
                // while it is being prepared.
                if (handler != null) {
                    handler.post(new Audio76558ToastRunnable(this));
                }
            }
        }
    }
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound type (1 ringtone, 2 notification, 3 alarm), and
        // pendingTrackIndex holds the track index. Any other code goes to the superclass.
        // Both pending fields are always cleared afterwards.
        switch (requestCode)
        {
            case 1:
                // An empty result array, as when the request is interrupted, sets nothing. The
                // pending values are still cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackIndex = -1;
        pendingPermissionRequest = -1;
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When returning to the screen, a playlist the manager has just expanded is rebuilt again,
        // and a saved one is reloaded if it is no older than one day.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio76558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being kept across a configuration change, so the flag is set
        // before the superclass builds its retained object.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state for onCreate to restore. The scroll position is read live from
     * the dialog only while it is showing. Otherwise no scroll key is written, and restore falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Back up the meta data for display
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Refreshes the player type, binds AudioService unless a bind is already done or in progress,
     * and binds the cache service. Each receiver is registered only if it is null. onStop
     * unregisters it and sets it back to null, so every start registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Audio
        if (!audioBound && !audioConnecting)
        {
            // Bind to the existing AudioService or start it
            audioConnecting = true;
            // The START action with BIND_AUTO_CREATE binds to a running service or creates one.
            // The reply arrives in audioConnection.
            Intent intent = new Intent("com.mivorio.dev442089.app508799.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs before either connection completes, so on a cold start it shows the idle state.
        // onServiceConnected refreshes the controls again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager already reports it saved, cancels the sync
     * task, unbinds both services and unregisters all receivers. Cached view references are
     * cleared and the refresh spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable)
        {
            if (Audio76558_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED)
            {
                this.savePlaylist();
            }
        }

        // Audio
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still connecting is undone too. Both flags are reset, so the next onStart
        // binds again.
        if (audioConnecting) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached views makes the next start look them up again, and it stops the
        // progress loop, which returns when seekBar is null.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Any cache broadcast redraws the list, so download and delete states show at once. A LOADED
     * broadcast also restarts the sync task, which runs only while the cache service is bound.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A newly loaded cache file is checked again against the files on disk and the player.
            if ("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheBound) {
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio76558.this;
                cacheTask.execute();
            }
        }
    }
    /**
     * Ignores every broadcast while the service holds a different playlist. State changes update
     * the title, buttons, progress and blink, then redraw the list. Position and now-playing
     * broadcasts update the bar and the title, and an error with a message replaces the title with
     * it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Only respond if this playlist is active
                return;
            }
            if ("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws on
                // any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // During preparing, the pause button shows and the time reads 0:00 before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared when playback stops, unless it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev442089.app508799.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. Non-empty text is replaced with an empty
                // title when the service has stopped and the title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title once playback has stopped
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev442089.app508799.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the current one, keeps
     * the user's shuffle and repeat settings, is synced with the service and redrawn. If no saved
     * playlist could be loaded, the playlist is expanded from the bundled arrays instead. An
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the playlist this screen had before the load.
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio76558_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    // The saved modes overwrite whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back, so the file holds the modes and the
                    // synced position.
                    savePlaylist();
                    if (playThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Rebuild the playlist from the bundled track lists
                expandPlaylist();
            }
            else if ("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, but with no save here, since the EXPAND request already
                // asked the manager to save after expanding. The spinner stops even if no playlist
                // came back.
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio76558_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignored
            }
            else if ("com.mivorio.dev442089.app508799.Audio76558.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and the player state, off the UI thread,
     * reading the activity's fields through the activity reference. It returns whether any record
     * changed, and onPostExecute redraws the list only for a true result from a task that was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio76558 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, isFileCached is never consulted, so every pinned record
                // loses its flag and every downloaded record is reset to NONE.
                boolean clearUnloadedFiles = CacheSettings.isCachingEnabled();
                boolean downloadQueuedFiles = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // isSameAs below should match no real item and every PLAYING or STREAMING
                    // record gets marked STOPPED.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Set the state of the item
                            String uri = item.uri;
                            boolean playing = item.isSameAs(current);
                            boolean downloadQueued = false;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record whose file is gone has its flag cleared. For
                                // example, a pinned track whose cached file was deleted from disk
                                // becomes unpinned and the list is marked changed.
                                if (cacheItem.pinned) {
                                    boolean fileExists = clearUnloadedFiles && activity.isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        // The file is no longer in the cache
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // The file was downloaded, but missing the downloaded flag
                                    if (clearUnloadedFiles && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // When resuming queued downloads is enabled, a QUEUED record is
                                // downloaded again if the track allows it. It then counts as
                                // queued, so the stale-play check below is skipped for it.
                                if (downloadQueuedFiles) {
                                    if (state == CacheItem.CacheItemState.QUEUED) {
                                        // Put this item back in the download queue
                                        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                        downloadQueued = true;
                                    }
                                }
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the item the service is on in this playlist.
                                if (!downloadQueued) {
                                    if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                        if (!playingThisPlaylist || !playing) {
                                            // Mark this item as stopped
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                            listChanged = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while audio
                            // plays, or PAUSED while paused. Any other state leaves its record as
                            // it is.
                            if (playingThisPlaylist && playing) {
                                // This item is the one the service is on
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service; synchronize the list
                    final int count = activity.playlist.size();
                    // Without the audio service, only the pinned and downloaded checks run. Play
                    // states are left as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                // Check the cache state
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = clearUnloadedFiles && activity.isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        // The file is no longer in the cache
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (clearUnloadedFiles && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task never redraws, even if it changed records before cancellation.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
