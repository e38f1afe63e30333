package com.mivorio.dev442089.app508799;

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
 * Acts as the click listener for every transport button and as the item-click and context-menu
 * listener handed to AudioListAdapter in refreshPlaylistView, so row events come back into
 * onItemClick and onItemContextMenu.
 */
public class Audio76545 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Set in onCreate and read by many methods without a null check, so code that runs before
     * onCreate must not touch it.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is what saveListPosition stores and restoreListPosition
     * scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Reread from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last toolbar color handed to onToolbarSwatchReady; a value of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate asks TitleResolver for a default id; the share actions use it for
     * the fallback text when no track text is available.
     */
    int defaultTitleResId = -1;

    private static boolean enabledByDefault = true;
    /**
     * The list this activity shows. It can be swapped for the service's own copy when both are the
     * same list (playerConnection), or for a list the playlist manager has loaded or expanded.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read and flipped by the blinker's runnable on each tick, so successive ticks alternate
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;

    /**
     * Both icon colors start at the same fixed value and are replaced by applyToolbarColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls again later.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; every transport action
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the player service is requested, before the connection arrives, so
     * onStart does not issue a second bind; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Set in cacheConnection and cleared in onStop; when it is null, the download and delete menu
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheClient cacheClient;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These five flags gate which context-menu entries and options-menu actions exist; the options
     * menu reads showShareAction and the context menu reads the other four.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Static, so one instance is shared by all instances of this activity.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * The trackInfo strings hold what the info dialog (id 2) shows; showTrackInfo fills them,
     * onPrepareDialog reads them, and they round-trip through the saved-instance Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Non-null while an info load for this item is running or about to start; onPrepareDialog for
     * dialog 3 starts the load from it, and it is saved in the Bundle so the load restarts after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and restored
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running info load; dialog 3's cancel listener and onDestroy cancel it, and showTrackInfo
     * clears it when the result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared against a stream's uri by isNewHtml; when the two match, the live-stream info fetch
     * is skipped. Being volatile, a write from another thread is seen by the next read on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown; its OK button and cancel both reset it, so a saved
     * Bundle does not reopen a dialog the user closed.
     */
    boolean showingTrackInfo;

    /**
     * Mirror of the track title text set by setTrackTitle. It is compared with the no_track string
     * to decide whether a title may be overwritten, and it is saved in the Bundle.
     */
    private String statusText;
    /**
     * At most one cache sync runs at a time; each new start cancels the previous task first.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the track resource arrays need expanding by the playlist manager; onRestart and
     * onStop act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; it is consumed (reset to -1)
     * by whichever of playerConnection or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * These two hold the sound-setting request across the permission dialogs: the request code (1
     * ringtone, 2 notification, 3 alarm) and the track index; -1 in either means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set only in cacheConnection.onServiceConnected, so onStop unbinds the cache service only
     * after a connection has arrived.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The refresh action item from the options menu, or null before the menu exists or when the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it; it is also saved in the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Created while the activity is being constructed, so its runnables run on that thread;
     * showTrackInfo and the info-load fallbacks post through it.
     */
    private final Handler handler = new Handler();

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not read; whether settings are writable is checked again
                // directly. If they are, the saved request moves on to the storage-permission step
                // with the same code and track.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestWritePermissionAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    // The system didn't grant the permission we asked for
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, reached once system settings are writable. It stores the
     * request so onRequestPermissionsResult can finish it, then asks for external storage write
     * permission if needed, showing a rationale dialog first when the system asks for one. With
     * permission already held, it calls setSoundFromItem directly: code 1 sets a ringtone, 2 a
     * notification sound, 3 an alarm sound.
     */
    private void requestWritePermissionAndSetSound(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored field rather than the
                                // parameter; both hold the same value unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio76545.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have write permission
            switch (requestCode) {
                case 1:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the sound was set synchronously, so a later onActivityResult
            // cannot repeat it.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, so it must switch on the button id it receives;
     * dismissing the dialog in any other way goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for writing system settings, so the method
        // reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Versions older than M have the permission automatically
        return true;
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAge in
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        Intent loadIntent =
                new Intent("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.action.LOAD", null, this,
                        Audio76545_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76545_playlist.json");
        loadIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Looks the view up lazily because onStop does not clear it but the layout may not have it; it
     * does nothing when the view is absent.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service's playlist is this one; for example, playing=true while the service plays
     * another playlist still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker may have left the time text invisible mid-cycle, so visibility is restored after
     * stopping it.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its user-visible name for error toasts; any other value
     * throws IllegalArgumentException, so callers pass only the three types below.
     */
    private String getSoundTypeString(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so the ringtone entry stays
        // available in that case.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share text "title (album, artist, year)" with absent parts skipped, then appends
     * the uri when the item is shareable, and wraps it all in the listening_to string. For
     * example, title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no
     * title, the uri alone is used and shareability is not checked; a null item gives empty inner
     * text.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a title alone gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Colors the player controls for the toolbar: -1 means no text color was supplied, so the
     * primary text color of the toolbar theme is used. The inactive color is then derived from the
     * theme's secondary text color. Prev, next, play, pause and both time texts get the active
     * color; shuffle and repeat start out inactive until their indicators are refreshed. The local
     * views are fresh lookups and do not update the cached fields.
     */
    private void applyToolbarColors(final int textColor) {
        if (textColor != -1) {
            activeIconColor = textColor;
        } else {
            // No text color was given, use the color of the toolbar theme
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context toolbarContext = ThemeUtils.themedContext(this, attr);
                activeIconColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        // Falls back to the active color when the theme attribute cannot be resolved, so both
        // colors are defined either way.
        inactiveIconColor = activeIconColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, attr);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(activeIconColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeIconColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeIconColor);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means the swatch has no toolbar color, so the panel background is left alone, but the
        // text and icon colors are still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set the audio control panel background to match the toolbar color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76545_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result comes from the shared static helper checked against the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev442089.app508799.R.array.activity_000_classes);
    }

    /**
     * Empty override, so the superclass implementation of this hook does not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the ad into the content ad layout after the superclass's delayed-ad handling; onCreate
     * loads one into the same layout too.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ll);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress shown
     * while info loads. The info view is kept in trackInfoView so onPrepareDialog can fill it each
     * time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Create the dialog view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the load and drops the pending item.
                // removeDialog then discards the managed instance so the next showDialog(3) builds
                // a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it fills the info sections, and for
     * id 3 it starts the info load, so every show of the progress dialog, including the one after
     * a restore, begins a new load.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Skipped when showingTrackInfo is false, so a dialog restored by the system after the
        // user closed it is not refilled.
        if (id == 2 && showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title text, so the
                    // title line is never blank.
                    String infoTitle = trackInfoTitle;
                    if (infoTitle == null || infoTitle.length() <= 0)
                        infoTitle = getString(R.string.track_has_no_title);
                    titleText.setText(infoTitle);
                }
                // Each optional section (artist, album, year, stream status, description) is shown
                // with its heading and divider only when its text is non-empty, and hidden as a
                // group otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted rather than applied at once so it runs after the
                        // new description text has been laid out; scrolling earlier would be
                        // clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With no pending item the load cannot start, so a toast runnable is posted instead.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams get their status from the stream URL, unless that URL equals
                // lastBadHtml; then the dialog is shown at once with an empty result.
                if (item.trackType.isLiveStream()) {
                    // This is a Shoutcast stream, get the track info
                    if (isNewHtml(item.uri)) {
                        // Both the live-stream and the file branches record the task in
                        // trackInfoTask before execute, so cancel and onDestroy can reach it.
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio76545LoadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // If this is an asset, not a URL or file, get the metadata using an asset file descriptor
                    if (item.isAsset()) {
                        // Bundled assets cannot be opened by path, so the task gets an
                        // AssetFileDescriptor opened from the asset manager.
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio76545InfoListener(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // If the playlist specifies a folder, prepend the folder name to the file name
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the file name: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3"; a null or empty folder uses
                            // the uri as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio76545InfoFallback(this, item));
                            }
                        }
                    } else {
                        // Read the metadata using the item's path itself
                        FileInfoTask fileTask = new FileInfoTask(new Audio76545InfoListener(this, item));
                        // Non-asset, non-stream items are read from the uri string as a file path.
                        trackInfoTask = fileTask;
                        String filePath = item.uri;
                        fileTask.execute(new String[]{filePath});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio76545ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Finishing step of an info load: it clears the load state first, then on the handler's thread
     * closes the progress dialog, fills the trackInfo fields and shows dialog 2, whose
     * onPrepareDialog displays them. Artist, album and year are always set empty here; the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // We no longer need this
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Fill in the track info dialog
                    String trackTitle;
                    String shoutcast;
                    // The empty result is recognised by reference to LoadResult.empty(); for that
                    // or null, only the item title is shown and the stream-status text is empty.
                    if (result != null && result != LoadResult.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // The stream's song title is placed after a blank line when present: item
                        // title "Radio" and song "X" give "Radio", an empty line, then "X".
                        trackTitle = result.getSongTitle().length() > 0
                                ? item.title + newline + newline + result.getSongTitle() : item.title;
                        // A status of 0 is reported as offline and any other value as online;
                        // listener counts and bitrate follow, one per line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which checks this flag, fills the
                    // view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when uri is non-null and differs from the last uri that failed.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop send intents to
     * the bound service and do nothing when it is not bound yet. Prev and next drive the service
     * only when it is playing this playlist; otherwise they move the selection locally. Shuffle
     * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null)
                return;

            // The playlist is handed over before the play intent, so the track index sent refers
            // to this list.
            audioService.setPlaylist(playlist);

            int index = 0;
            if (playlist != null)
                index = playlist.getCurrentIndex();

            // Zero start position makes playback begin at the start of the track rather than at a
            // remembered offset.
            audioService.startPosition = 0;
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", index);
            // The player-type extra is sent as 0 here, not the value read from preferences in
            // onStart.
            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            // Report playlist play
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;

            Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;

            Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                if (audioService == null)
                    return;

                Intent prevIntent =
                        new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // When nothing from this list is playing, prev and next only move the current
                // index and redraw the rows so the new selection shows; nothing starts playing.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // Set the previous track without starting to play
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                if (audioService == null)
                    return;

                Intent nextIntent =
                        new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // Set the next track without starting to play
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle between the two modes; setShuffleMode persists the choice and shows the toast
            // text.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Recolors the shuffle button: active color for SHUFFLE, inactive for SEQUENTIAL. Any other
     * mode resets the icon and returns after applying the inactive color directly.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveIconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the repeat icon and tint: repeat-one for ONE_TRACK, the plain repeat icon otherwise.
     * ONE_TRACK and ALL_TRACKS end in the active color and OFF in the inactive color, so the icon
     * is what tells the two repeat modes apart.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = inactiveIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the per-row menu. Each entry's item id is the row index and its group id names the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which is how
     * onContextItemSelected decodes the choice. An invalid index, or no playlist, leaves the menu
     * empty.
     */
    @Override
    public void onItemContextMenu(final ContextMenu contextMenu, final int index) {
        int contextTitleRes = R.string.audio_context_menu_title;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextTitleRes = R.string.audio_context_menu_title;
                contextMenu.setHeaderTitle(item.title);

                // Add an item to show the track info for this track
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(contextTitleRes);
            }
            // The ringtone entry also requires a phone radio, matching the check setSoundFromItem
            // makes later.
            if (showRingtoneMenu && hasCellularRadio())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context-menu choice: the item id carries the track index and the group id carries
     * the action. Handled groups return true; an unknown group or an item id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Did the user choose one of our items?
        final int index = item.getItemId();
        if (index != -1) {

            Intent intent = null;
            final int groupId = item.getGroupId();
            switch (groupId) {
                // The item is stored first because onPrepareDialog for dialog 3 reads
                // pendingTrackInfoItem to start the load.
                case 6:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            pendingTrackInfoItem = pendingItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 use the group id as the permission request code. When system
                // settings are already writable, the flow goes straight to the storage-permission
                // step; otherwise it first sends the user to the write-settings screen.
                case 1:
                    if (showRingtoneMenu) {
                        // Set the ringtone from this item
                        if (canWriteSettings() ) {
                            requestWritePermissionAndSetSound(1, index);
                        } else {
                            requestWriteSettingsAndSetSound(1, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        // Set the notification sound from this item
                        if (canWriteSettings() ) {
                            requestWritePermissionAndSetSound(2, index);
                        } else {
                            requestWriteSettingsAndSetSound(2, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        // Set the alarm sound from this item
                        if (canWriteSettings() ) {
                            requestWritePermissionAndSetSound(3, index);
                        } else {
                            requestWriteSettingsAndSetSound(3, index);
                        }
                    }
                    break;
                // Share builds its text from the chosen row through getNowPlayingText; a missing
                // playlist or item shows an error toast and starts no share.
                case 4:
                    if (showShareMenu) {
                        String text = "";
                        if (playlist == null) {
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem audio = playlist.getItem(index);
                            if (audio == null) {
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            } else {
                                text = getNowPlayingText(audio);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            TitleResolver.getTitle(this, defaultTitleResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download, then play: only downloadable items that are not live streams qualify.
                // The play intent carries the index, playlist id, manager prefix and optional
                // title, plus a PendingIntent that reloads the saved playlist, so the service can
                // play once the download completes.
                case 11:
                    // Play the selected item when the download completes
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                            // Create an intent that will start playing the item
                            int notifyId = NotificationIds.nextId();
                            // currentPlaylist is a copy of the field taken after the null check
                            // above, so the checks on it below always pass here.
                            Playlist currentPlaylist = playlist;
                            String playlistId = null;
                            if (playlist != null)
                                playlistId = currentPlaylist.id;
                            final String title = audio.title;
                            Intent playIntent =
                                    new Intent("com.mivorio.dev442089.app508799.audio.action.PLAY", null, this,
                                            AudioService.class);
                            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_ID", playlistId);
                            final String managerPrefix = Audio76545_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_MANAGER_PREFIX",
                                    managerPrefix);
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TITLE", title);

                            // Build a PendingIntent to get the playlist
                            Intent loadIntent = Audio76545_PlaylistManager.createLoadIntent(this,
                                    "Audio76545_playlist.json");
                            // A separate request code from NotificationIds.nextId() keeps this
                            // PendingIntent distinct from the play PendingIntent below, since
                            // PendingIntents that differ only in extras and share a request code
                            // would be treated as the same one.
                            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                            // Create an intent for playing this item once it has been cached
                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, notifyId, playIntent, 0);
                            // When the cache service is not bound, the download request goes
                            // through a started-service intent; otherwise it is queued directly
                            // with the auto-play PendingIntent.
                            if (autoPlayIntent != null) {
                                if (cacheService == null) {
                                    // Download and then play
                                    Intent uriIntent =
                                            new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    uriIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", audio.uri);
                                    uriIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", true);
                                    uriIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(uriIntent);
                                } else {
                                    // Download and then play
                                    cacheService.queueDownload(audio.uri, false, true, autoPlayIntent);
                                }
                                // Report playlist play
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same eligibility rule as group 11, but with autoplay false
                // and no play intent.
                case 12:
                    // Download using the cache
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                            // If no cache service is bound, start the service to get it done
                            if (cacheService == null) {
                                // Download without playing
                                Intent uriIntent =
                                        new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                uriIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", audio.uri);
                                uriIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false);
                                startService(uriIntent);
                            } else {
                                // Download without playing
                                cacheService.downloadFile(audio.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; if none is bound, nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null)
                            cacheService.cancelDownload(audio.uri);
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    // Play the selected item
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the service is playing this list
                // and the chosen row is its current track. Resetting the start position and
                // restore flag keeps the next play from resuming mid-track.
                case 16:
                    // If the selected item is playing, pause it
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // If the selected item is playing, stop it
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind to start: for the track currently playing from this list, the service
                // seeks to 0 and the cache's stored integer for that uri is set to 0. For any
                // other row, only the cache value is reset, which needs a bound cache service. The
                // rows are redrawn only if something changed.
                case 18:
                    // Move the selected item back to its start
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemInt(playlist.getUri(index), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete goes through a started-service DELETE intent when the cache service is
                // not bound, otherwise through a direct call.
                case 19:
                    // Delete the cached version of this item
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            // If no cache service is bound, start the service to get it done
                            if (cacheService == null) {
                                Intent uriIntent =
                                        new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                uriIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", audio.uri);
                                startService(uriIntent);
                            } else {
                                cacheService.removeCachedFile(audio.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Reached only by the handled groups; unknown groups returned the superclass result inside
        // the switch.
        return true;
    }

    /**
     * Lifecycle entry: inflates the controls, wires the buttons and list, restores dialog and UI
     * state from the Bundle, reads the auto-play request, then either asks the playlist manager
     * for the playlist or builds it directly from resources. The service is not bound here;
     * onStart does that, so playback-dependent setup waits for playerConnection.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev442089.app508799.R.string.Audio76545_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The music controls stub is replaced by the controls layout; setInflatedId(View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Get a reference to the adapter view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1)
            defaultTitleResId = TitleResolver.getDefaultId(this);

        // Set when the restored state has the info dialog open or an info load in progress, which
        // forces the playlist reload below to use a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // An unfinished info load counts as pending; onPrepareDialog for dialog 3 restarts it
            // when the system reshows the dialog.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The refresh flags and expandability are restored so the options menu and spinner
            // match the state before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The saved title is redisplayed at once, before the service connects and
            // refreshPlaybackUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
        }

        final Intent intent = getIntent();

        autoPlayTrack = -1;
        if (intent != null) {
            // -1 means no auto-play request; the index is consumed once both a playlist and the
            // service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in this file sets autoPlayFirst to true, so only the explicit track request can
        // trigger auto-play here.
        autoPlayFirst = false;

        // When the manager is idle, expandability is computed from the resource arrays. Expandable
        // lists are loaded in the background from the saved file; others are built synchronously
        // here.
        if (!Audio76545_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev442089.app508799.R.array.Audio76545_track_types,
                    com.mivorio.dev442089.app508799.R.array.Audio76545_track_files);
            if (playlistExpandable) {
                // Load the playlist in the background
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old; with a restored info
                // dialog or pending load, maxAge is 0.
                final boolean isNew = !showingTrackInfo && !trackInfoPending;
                loadPlaylistIfStale(isNew ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Just use the playlist as-is
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The built list gets the saved shuffle and repeat modes and the class name as its
                // id, then is shown at once without waiting for any broadcast.
                expander.name = "Audio76545/playlist_0";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        com.mivorio.dev442089.app508799.R.array.Audio76545_track_files,
                        com.mivorio.dev442089.app508799.R.array.Audio76545_track_titles,
                        com.mivorio.dev442089.app508799.R.array.Audio76545_track_descriptions,
                        com.mivorio.dev442089.app508799.R.array.Audio76545_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, expandability is recomputed only on a fresh start,
            // because a restored Bundle already supplied it; the spinner is shown if an expansion
            // is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev442089.app508799.R.array.Audio76545_track_types,
                        com.mivorio.dev442089.app508799.R.array.Audio76545_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the service is already loading the playlist, show the spinner
            if (Audio76545_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Start playing music with the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad
        LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Load an ad into the content ad layout as part of creation.
        AdManager.loadAd(this, ll);

        // Get the current device rotation
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case lastRotation stays -1.
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();
        // -1 means no swatch color yet, so the theme's toolbar text color is applied until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu, shows share as an always-visible icon when enabled, and keeps the
     * refresh item only when needRefreshAction is set. If the spinner was requested before the
     * menu existed, it is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify the options menu
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Storing the item lets showRefreshAction and hideRefreshAction swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes, read from preferences first, each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh the shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int whichItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(whichItem);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // Refresh the repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // Starts from the "off" entry, so a mode not listed in the switch still leaves one
                // entry checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int whichItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        whichItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(whichItem);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the refresh, stop, mode, go-to-track and share entries. The shuffle entries leave
     * handled false, so their return value comes from the superclass. The repeat entries count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // The list position is saved before expansion, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, Audio76545.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share prefers the service's current track title (unless it is the no_track
            // placeholder), plus the uri of a shareable current item. Without a track in the
            // service, it falls back to this list's current item, and finally to the default
            // title.
            case R.id.share:
                handled = true;
                String trackTitle = "";
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getNowPlayingText(currentItem);
                }
                // Empty text at this point gets the listening_to string around the default title,
                // so the shared text is not blank.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, TitleResolver.getTitle(this, defaultTitleResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key onCreate reads back, plus the pending info item when one exists. The
     * dialog's scroll offset is captured from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change with a retained
        // object, and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Rotation read in onCreate; -1 if no display was available.
     */
    private int lastRotation = -1;

    @Override
    public void onPause() {
        super.onPause();

        // The list position is written on every pause, so the scroll position survives leaving the
        // screen.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When coming back from the stopped state with an expandable list, ads are reset and the
     * manager's status decides what to do: EXPANDED re-runs expansion, SAVED reloads the saved
     * file if under a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if the playlist should be refreshed
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio76545_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind while the first is still connecting; onStop clears both
        // flags so the next start binds again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // Start the audio service if it isn't already running
            Intent playIntent =
                    new Intent("com.mivorio.dev442089.app508799.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; cacheConnection then merges the cache files
        // and starts a sync task.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, keeping registrations paired with onStart and onStop.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            // We want to know when the audio service state changes
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app508799.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Brings the controls up to date at once; if the service is not connected yet, this shows
        // the idle state and playerConnection refreshes again later.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves the playlist if needed, cancels the cache sync, unbinds both
     * services and unregisters the four receivers. It then drops the cached title view and seek
     * bar so the next start looks them up again. Clearing seekBar also stops progressUpdater from
     * reposting itself.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager already reports it as SAVED.
        final boolean newConfig = playlistExpandable && Audio76545_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED;
        if (newConfig)
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting or disconnected is undone too. Unbinding clears both flags so the
        // next onStart binds again; serviceStarted alone would otherwise block the rebind.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Clearing cacheService makes menu actions fall back to started-service intents while
        // stopped.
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stop an in-flight info load so its listener does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Finishes a storage-permission request from requestWritePermissionAndSetSound: codes 1, 2 and
     * 3 set a ringtone, notification or alarm sound for the saved track index when the first
     * permission was granted. A denial does nothing. The pending pair is cleared for every code,
     * including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences; if no row is fully
     * visible (NO_POSITION, -1), 0 is stored. The playback state name and current index are stored
     * too when a playlist exists. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls back to the stored row, defaulting to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both modes live in this named preferences file, shared by all instances of this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app508799.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's, then the service's, then OFF.
     * Because loadSavedRepeatMode defaults to OFF whenever preferences exist, the fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, redraws the
     * indicator, persists the choice and optionally shows a toast. Choosing SHUFFLE reshuffles the
     * activity's list on every call.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's.
                // For example, after playerConnection made both fields the same object, the
                // shuffle above already reordered it, hasSameOrder is true, and it is not shuffled
                // twice.
                boolean firstTimeShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (firstTimeShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode is pushed to the service and the list, shown on the indicator and persisted with
     * commit, so getRepeatMode returns it afterwards.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // Reuse one toast so repeated messages replace each other
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Runs when the player service connects. It refreshes the controls, starts blinking if this
     * list is paused, then reconciles playlists. An empty service list receives this one; an equal
     * one replaces this activity's copy, so both share the same object. Finally it serves any
     * pending auto-play request and redraws both mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before refreshPlaybackUi so code it reaches sees the service as bound.
            serviceBound = true;

            // Set up the audio list and player using previous state if possible
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                final AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    // The audio is paused, start blinking
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // The service may have a playlist already
            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                // A missing or empty service list is seeded with this one, with the start position
                // reset so playback begins at track start.
                if (playlistCopy == null || playlistCopy.size() == 0) {
                    // Set the initial playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSameAs(playlistCopy)) {
                    // The playlists are the same, use the service's copy
                    playlist = playlistCopy;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    // The adapter is switched to the shared copy so rows reflect the service's
                    // current index and state.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlistCopy);
                }
                // An explicit track request wins over autoPlayFirst, and both are cleared so
                // reconnecting does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service connects. It selects the shared cache file, merges in this
     * activity's own cache file, and restarts the sync task that reconciles cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio76545.this.cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio76545_cache.dat");
            // The previous sync is cancelled first, so at most one sync task works on the list at
            // a time.
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio76545.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            Audio76545.this.cacheClient = null;
        }
    };

    /**
     * Redraws the seek bar, times, title and play or pause buttons from the service. With the
     * service playing this list, the seek bar max is the duration and progress is the current
     * position. Otherwise the controls are reset to "0:00" and the no_track title. Nothing happens
     * when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        // Set up the audio list and player using previous state if possible
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // no status is set, or the status is the no_track placeholder, so an error or
                    // stream text already shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        final String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    final int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means its position does not belong to the shown item, so
                    // progress and time show zero.
                    if (currentPosition != -1) {
                        // Get the current position of this audio item
                        final String currentPositionText = TimeFormatter.format(currentPosition);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(currentPositionText);
                    } else {
                        // This isn't the shown audio item, set the progress to 0
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    final String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    // Refresh the progress
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop only while playing; progressUpdater
                        // reposts itself from then on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        // Only drags by the user seek; progress set by code also fires this
                        // callback with fromUser false and must not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // The time text follows the drag even when another list is
                                // playing, but the seek itself is applied only to this list's
                                // playback.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the position as the user drags the seek
                                final String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This playlist isn't playing, reset the UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Rows are redrawn because a row of this list may still show a playing state from
                // before.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // One of the playlist items may be playing
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once per second while it is playing and mirrors the position on the seek
     * bar and time text. It stops reposting when playback stops, when the service reference is
     * null, or when onStop has cleared seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            // Update the seek bar position
            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                // Get the current position of this audio item
                final String currentPositionText = TimeFormatter.format(currentPosition);
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(currentPositionText);
            } else {
                // This isn't the shown audio item
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // Keep updating if we're still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Negative indexes are ignored; otherwise a row tap plays that row at once.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0)
            return;

        // An individual item was clicked, update the player for it
        playTrackAt(index);

        // Report playlist play
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current and, when the adapter has an item there and the service is bound, hands
     * the playlist to the service and sends a play intent for that index. Without a service, only
     * the selection changes.
     */
    private void playTrackAt(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the service before playing the new item
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestorePosition(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the connection has not arrived yet, a bind is started too, and
                // playerConnection refreshes the controls when it arrives; otherwise they are
                // refreshed now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI now
                    refreshPlaybackUi();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Give the audio service the new playlist, keeping the playing track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing unless a service and a new list exist. When the service already has a list
        // that is neither identical to the activity's field nor the same as newPlaylist, it
        // returns without changes. Otherwise the service's current track is located in newPlaylist
        // and its playback state copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    // Find the same track in the new playlist
                    int trackId = currentPlaylist.getCurrentIndex();
                    // The current index is reused only when it points at the item the service is
                    // actually playing; otherwise the playing item is searched by identity, then
                    // by uri. With no playing item, trackId stays -1 and the index is left
                    // unchanged.
                    if (trackId == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(trackId), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Can't find the track that's playing by index
                            trackId = newPlaylist.indexOf(playingItem);
                            if (trackId == -1) {
                                // Can't find the track that's playing by item, try its uri
                                trackId = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackId = -1;
                        }
                    }
                    // An index not found in the new list (-1) is not applied, leaving the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(trackId))
                        newPlaylist.setCurrentIndex(trackId);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file at the path the
     * service maps that name to.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Receive notifications from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to local broadcasts from the player service, ignoring all of them unless the
         * service is playing this activity's playlist. STATE_CHANGED drives the buttons, blinker
         * and seek bar per playback state; POSITION_CHANGED moves the seek bar;
         * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState =
                        intent.getStringExtra("com.mivorio.dev442089.app508799.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                // The state extra must hold the name of a PlaybackState constant, since valueOf is
                // applied to it directly.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows pause at once and zeros the position before the track is
                    // ready.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position shown but blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // Stopped resets the position and clears the title unless it already shows the
                    // no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused marker
                // is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Received a position update from the audio service
                    final int position =
                            intent.getIntExtra("com.mivorio.dev442089.app508799.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // playback is stopped is replaced by "" when a real status is showing, which
                // blanks the title.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Don't set the status text
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED".equals(action)) {
                // View has been updated by the code setting the state to Preparing
            } else if ("com.mivorio.dev442089.app508799.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    // Receive notifications from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both actions are matched but neither branch does anything.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receive notifications from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any cache broadcast redraws the rows, since each one can change a row's download state.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // A LOADED broadcast reruns the sync while the service is bound, cancelling any sync
            // already running.
            if ("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED".equals(intent.getAction()) && cacheBound) {
                if (cacheTask != null)
                    cacheTask.cancel(true);
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio76545.this;
                cacheTask.execute();
            }
        }
    }

    // Receive notifications from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the playlist manager's results. LOADED and EXPANDED replace the activity's list
         * with the manager's current one, keeping the user's modes, and sync it to the service.
         * NOT_LOADED starts an expansion. An ERROR carrying ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // samePlaylist is computed before the field is replaced, so it compares the service's
            // list with the old list.
            if ("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The manager loaded a playlist, assign it to this one
                boolean samePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // If the new playlist has a different index than the old one, prefer the index
                // of the currently playing song
                Playlist.RepeatMode thisRepeatMode = getRepeatMode();
                // Modes are read before the replacement, because the new list may carry modes
                // different from the user's saved choice.
                Playlist.ShuffleMode thisShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76545_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = thisRepeatMode;
                    playlist.shuffleMode = thisShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back through the manager; the EXPANDED branch skips
                    // this because expansion was requested with save-after-expanding set.
                    savePlaylist();

                    // When the service had no list or was on the old list, it is handed the new
                    // one directly, even after syncServicePlaylist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Set the UI to match the loaded playlist
                    refreshPlaybackUi();
                    // After the UI refresh, a paused service restarts the time blinker so the
                    // paused state stays visible.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // The audio is paused, start blinking
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The manager expanded a playlist, assign it to this one
                boolean samePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode thisRepeatMode = getRepeatMode();
                Playlist.ShuffleMode thisShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio76545_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = thisRepeatMode;
                    playlist.shuffleMode = thisShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden after an expansion whether or not the manager produced a
                // list.
                hideRefreshAction();
            } else if ("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect here.
                String statusText =
                        intent.getStringExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri entries with the files on disk and the current
     * playback, off the UI thread. doInBackground reads the activity's fields directly through the
     * activity reference; onPostExecute redraws the rows when something changed and the task was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio76545 activity;

        /**
         * Empty override, so a cancelled task finishes without touching the UI.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * With a bound player service, each row is checked for pinning, queued download, stale
         * playing state and current playing state. Without one, only the pinning checks run. The
         * result is true when at least one cache entry was changed.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean anyChanges = false;

            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The two cache settings are read once per run, so a change during the run takes
                // effect on the next sync.
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isResumeQueuedEnabled();

                if (activity.audioService != null) {
                    final boolean playingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, playing is set to AudioItem.empty(), so
                    // thisItemIsPlaying is meant to stay false for these rows.
                    final AudioItem playing =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // For each item in the playlist, check its state in the cache
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every step, so a newer sync started by the
                    // connection or a LOADED broadcast stops this one early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean thisItemIsPlaying = item.isSameAs(playing);

                            if (activity.cacheService.containsItem(uri)) {
                                // Get the state of the item
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise it is unpinned. A DOWNLOADED entry is
                                // pinned when its file is present, else reset to NONE.
                                if (cacheItem.pinned) {
                                    // The pinned item is no longer usable if its file is gone
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                // A QUEUED entry is downloaded only when resuming queued downloads
                                // is enabled and the item is downloadable and not a live stream. A
                                // PLAYING or STREAMING entry that is not the current track of this
                                // list is marked STOPPED.
                                final CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                } else if ((state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThisPlaylist || !thisItemIsPlaying)) {
                                    // A previous session didn't detach properly, it isn't playing anymore
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // Make sure the state of the playing item is shown
                            if (playingThisPlaylist && thisItemIsPlaying) {
                                // The playing item's entry is set to STREAMING or PLAYING to match
                                // the service, or PAUSED when it is paused; a stopped service
                                // leaves the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Without a player service, the same pinning rules apply, but each
                                // changed entry counts as a change and all playback-state handling
                                // is skipped.
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            }

            return anyChanges;
        }

        @Override
        protected void onPostExecute(final Boolean anyChanges) {
            // A cancelled task does not redraw, since a newer task will.
            if (!isCancelled()) {
                // Update the icons for the items
                if (anyChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * First step of setting a sound on API 23 and later when writing system settings is not
     * allowed yet. It stores the request, asks the user, and opens the system write-settings
     * screen with request code 50, where onActivityResult picks the flow up again.
     */
    private void requestWriteSettingsAndSetSound(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Ask the user to grant this app permission to write system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is aimed at this app with a "package:" URI naming
                        // the application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev442089.app508799"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Validates the request before handing it to SetRingtoneService: external storage must be
     * mounted, a playlist and a valid item must exist, and the item must not be a live stream.
     * Ringtones also need a phone radio; a notification or alarm sound on a device without one is
     * allowed. Each failure shows a toast instead.
     */
    private void setSoundFromItem(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audio != null) {
                    String toastText = "";
                    if (audio.trackType.isLiveStream()) {
                        // This is a stream, can't be used as a sound
                        toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeString(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Let the service set the sound from this item
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder it is resolved against,
                        // and the RingtoneManager type; its outcome arrives as a broadcast handled
                        // by SetRingtoneReceiver.
                        setRingtoneIntent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_ITEM", audio);
                        setRingtoneIntent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    } else {
                        // A device without a phone radio can't use a ringtone
                        toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Couldn't get the selected item, show an error
                    String toastText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no playlist, show an error
                String toastText = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        } else {
            // There is no external storage, show an error
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeString(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist. It first
     * publishes an empty list carrying the name, saved modes and id through the manager's static
     * setter, then passes the array resource ids, file name and save flag in the intent. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio76545_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio76545/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio76545_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev442089.app508799.R.array.Audio76545_track_files);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev442089.app508799.R.array.Audio76545_track_titles);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev442089.app508799.R.array.Audio76545_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev442089.app508799.R.array.Audio76545_track_types);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76545_playlist.json");
        // With this flag set, the manager is asked to save the expanded list, which is why the
        // EXPANDED branch of PlaylistManagerReceiver does not save it again.
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Swaps the refresh item for a progress layout. Before the menu exists, it only records the
     * request, and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            // The menu isn't ready yet, start the progress once it is
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Restores the plain refresh item and drops any deferred start request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its list
     * afterwards, then restores the saved scroll row. Once both a list and the service exist, a
     * pending auto-play request is served here.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, Audio76545.this,
                            playlist, com.mivorio.dev442089.app508799.R.layout.audio_list_row_audio76545);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) { // Play the requested track once the playlist is ready
            if (autoPlayTrack >= 0) {
                // The requested track plays only if the service is stopped, or paused on a
                // different list. For example, paused on this same list keeps the pause, and the
                // request is dropped either way.
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Start playing this track if nothing is playing
                boolean startPlaying = audioService.isStopped();
                if (!startPlaying && audioService.isPaused()) {
                    // Paused, but on a different playlist
                    startPlaying = differentPlaylist;
                }
                if (startPlaying)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Start playing this track if nothing is playing
                boolean startPlaying = audioService.isStopped();
                if (!startPlaying && audioService.isPaused()) {
                    // Paused, but on a different playlist
                    startPlaying = differentPlaylist;
                }
                if (startPlaying)
                    playTrackAt(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Publishes the current list through the manager's static setter before starting the SAVE
     * action, so the manager saves this list to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.mivorio.dev442089.app508799.Audio76545.PlaylistManager.action.SAVE", null, this,
                        Audio76545_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76545_playlist.json");
        Audio76545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
