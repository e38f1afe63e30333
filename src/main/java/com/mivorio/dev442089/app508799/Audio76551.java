/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and rewind requests to a bound AudioService, while mirroring that
 * service's state in a seek bar, time labels, a title and the play/pause buttons. Playlists come
 * either straight from resource arrays or, when they can be expanded, through
 * Audio76551_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents and
 * reports back by local broadcasts, which PlaylistManagerReceiver turns into a new playlist field.
 * A second binding, to AudioCacheService, lets CacheSyncTask reconcile each track's cache entry
 * with the files on disk and with what the player is doing. Shuffle and repeat modes are kept in
 * shared preferences and pushed both to the local playlist and to the service's copy. Bindings and
 * receivers are set up in onStart and torn down in onStop, and the service fields stay null until
 * the connection callbacks run, so most methods check them first.
 */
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

public class Audio76551 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen is reachable under the "material" key.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    /**
     * Holds -1 until onCreate resolves a default title resource through TitleResolver. Both share
     * paths use that title to build fallback text when no track text is available.
     */
    int defaultTitleResId = -1;
    /**
     * The list shown in the RecyclerView. It stays null until onCreate builds it from resource
     * arrays or a playlist-manager broadcast delivers one. onServiceConnected may swap it for the
     * service's own instance when the two are the same list, so most methods test it for null
     * first.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a title is already shown, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only between cacheConnection's onServiceConnected and either its onServiceDisconnected
     * or onStop. onStop uses it to decide whether to unbind, and the cache receiver checks it
     * before starting a sync.
     */
    private boolean cacheConnected;
    private CacheClient cacheClient;
    /**
     * At most one sync task is kept: every place that starts a new CacheSyncTask cancels the
     * previous one first, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which track a
     * permission request is for while system dialogs or the write-settings screen are open. A
     * value of -1 in either field means nothing is pending, and every outcome path resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the refresh spinner is wanted before the options menu has created refreshItem.
     * onCreateOptionsMenu replays showRefreshAction when it sees this flag, and the value survives
     * recreation through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded and is restored from the saved bundle.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start at the same literal and are replaced by applyThemeColors. activeColor
     * tints the controls and the enabled shuffle/repeat indicators; inactiveColor tints indicators
     * that are off.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart binds only when both are false, which keeps a second
     * binding from being made while the first is still connecting, and onStop unbinds whenever
     * bindRequested is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean playlistExpandable;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen. It is saved with the instance state so
     * a recreated activity knows to rebuild the dialog text, and it also makes onCreate pass a
     * zero max age to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the track-info dialog. It is captured from the live
     * view in onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever
     * showTrackInfo opens new info.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched for dialog 3. It is restored from the saved bundle, where
     * a non-null value also zeroes the playlist max age in onCreate. It is cleared when the result
     * arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, if any; kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value gets no
     * ShoutcastInfoTask. The field is declared volatile, so a write from another thread is seen by
     * the UI thread, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Text blocks shown by dialog 2. setTrackInfoText fills them and empties artist, album and
     * year, and onPrepareDialog hides any section whose text is null or empty. All six are saved
     * and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedForConfigChange;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Phase of the paused-time blink: the blinker's runnable reads it to pick the visibility and
     * then flips it.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Last toolbar swatch color other than -1, also applied as the background of the controls.
     */
    private int swatchColor;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. The first of refreshList or
     * onServiceConnected to see both a playlist and a service tries it and resets it to -1;
     * autoPlayPending requests track 0 the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76551_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one track. With a title, the text is the title plus a parenthesized
     * list of whichever of artist, album and year are non-empty, joined by commas, with the uri
     * appended after a space when the item is shareable. With no title it falls back to the uri
     * alone. Example: title "Intro", artist "Band", album "Live", no year and not shareable gives
     * "Intro (Band, Live)". The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";

        if ((null != audioItem) && (null != audioItem.title) && (audioItem.title.length() > 0)) {
            result = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (null != artist && artist.length() > 0);
            boolean hasAlbum = (null != album && album.length() > 0);
            boolean hasYear = (null != year && year.length() > 0);

            // The parentheses are added only if at least one of the three parts exists, so a title
            // alone never gets an empty pair.
            if (hasArtist || hasAlbum || hasYear) {
                result += " (";

                if (hasArtist) {
                    result += artist;

                    if (hasAlbum) {
                        result += ", " + album;
                    }

                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasAlbum) {
                    result += album;

                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasYear) {
                    result += year;
                }

                result += ")";
            }

            // A shareable item gets its uri after the descriptive text, separated by one space.
            if (audioItem.isShareable()) {
                if (result.length() > 0) {
                    result += " ";
                }

                result += audioItem.uri;
            }
        } else if ((null != audioItem) && (null != audioItem.uri) && (audioItem.uri.length() > 0)) {
            result = audioItem.uri;
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * A swatch of -1 means no color was extracted, so the controls keep their background. The
     * accent is passed on unchanged, and applyThemeColors treats -1 there as a request to read
     * colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (-1 != swatch) {
            swatchColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (null != controls) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(accent);
    }

    /**
     * Gets write access to external storage before a track is turned into a system sound. The
     * pending fields are stored first because the grant arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. If permission is already granted
     * the sound is set at once; if the system wants a rationale a confirm dialog comes first;
     * otherwise the system request is shown directly. permissionType doubles as the request code,
     * so 1, 2 and 3 come back to the matching case.
     */
    private void requestStoragePermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK requests permission. Cancel and back both clear the pending request, because
                // showConfirmDialog sends both buttons to this one listener and cancellation to
                // the second one.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType, stored at the top of this method, becomes
                                // the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio76551.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionType);
            }
        } else {
            // Maps the request type to a RingtoneManager constant; for example, 2 becomes
            // TYPE_NOTIFICATION. A type outside 1 to 3 sets nothing, but the pending fields are
            // still cleared below.
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage request started by requestStoragePermission. The request code is the
     * sound type, and the track comes from pendingTrackIndex. An empty grantResults array counts
     * as denied. The pending fields are cleared after every result, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The result code is not consulted; canWriteSettings is checked again instead. When
     * the permission is granted and a request is still pending, the storage step runs next;
     * otherwise the pending request is dropped. Every result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (-1 != pendingPermissionType && -1 != pendingTrackIndex) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks Audio76551_PlaylistManager to load the saved playlist file, passing maxAgeMillis
     * through as its age limit. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver, which expands the
     * resource playlist in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.action.LOAD", null, this, Audio76551_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76551_playlist.json");
        loadIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Turns an item and an optional stream-info result into the strings dialog 2 shows. With a
     * result, the title gains a blank line and the song title when one is reported, and the stream
     * block lists status, current and unique listeners, peak, max and bitrate, one per line.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfoText(AudioItem item, LoadResult result) {
        String shoutcastInfo = "";

        // A null result and the object returned by LoadResult.empty() both mean no stream data,
        // which leaves only the item title and an empty stream block.
        if ((null == result) || (result == LoadResult.empty())) {
            trackInfoTitle = item.title;
        } else {
            String separator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 selects the offline string; any other value selects the online one.
            shoutcastInfo = "" +
                    getString((0 != result.status) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when the info for an item is ready. The task and the pending item are cleared right
     * away, so a save made after this point carries no in-progress item. The dialog swap is posted
     * to the main-thread handler: progress dialog 3 is removed, the text is built, the scroll is
     * reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, then to the indicator
     * and the PLAYLIST_MODE preference. Switching to SHUFFLE reorders the local list; the
     * service's list is reordered only when there is no local list or its order differs from the
     * local one after that step. Leaving SHUFFLE restores no order here. The toast shows only for
     * a non-empty message, so menu calls that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (null != audioService ? audioService.getPlaylist() : null);

        if (null != serviceList) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (null == playlist || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                // getShuffleMode reads this key before anything else, so the stored value becomes
                // the mode the rest of the screen reports.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both ending in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != indicator) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local list, then updates the
     * indicator and the REPEAT_MODE preference that getRepeatMode reads first. Unlike shuffle,
     * nothing is reordered. As in setShuffleMode, a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share onClick, so the listener must tell them apart by its which argument; back
     * or a touch outside calls onCancel instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClick, android.content.DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a list exists, in the activity's own preference file, which is separate from the named
     * file getPrefs opens. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully
     * visible, such as with an empty list, and that is stored as 0. Nothing is written before the
     * layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();

                if (null != editor) {
                    editor.putInt("listIndex", listIndex);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so every message goes through the same Toast object;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A playing flag counts only while the service plays this screen's list, so playback of
     * another list shows the play button. Afterwards exactly one of play and pause is visible when
     * both views exist. Both views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to decide whether a live stream gets a ShoutcastInfoTask.
     */
    private boolean isNewHtml(String uri) {
        return ((null != uri) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Hands tempList to the service, carrying over the service's current track and playback state
     * when they describe the same list. In both receivers that call it, playlist has already been
     * replaced by tempList, so isIdentical compares the service copy with the new list. If the
     * lists are neither identical nor the same, the method returns without touching the service,
     * which keeps whatever list it has.
     */
    private void syncServicePlaylist(Playlist tempList) {
        if (audioService != null && tempList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (null != serviceList) {
                Playlist.validate();

                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSameAs(tempList)) {
                        return;
                    }

                    // The service's own index is kept only when it is set and points at the item
                    // the service reports as current. Otherwise that item is looked up in
                    // tempList, first as an object and then by uri. Example: the service's index
                    // is 3, its item 3 is not the current item, and the current item's uri is
                    // found at 5 in tempList, so tempList's index becomes 5. An index that is
                    // still invalid is not applied.
                    int currentIndex = serviceList.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;

                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            currentIndex = tempList.indexOf(track);

                            if (currentIndex == -1) {
                                currentIndex = tempList.indexOfUri(track.uri);
                            }
                        }
                    }

                    if (tempList.isValidIndex(currentIndex)) {
                        tempList.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied even when the lists were identical, so the new list
                // reports what the service is doing.
                tempList.playbackState = audioService.getPlaybackState();
            }

            // Reached when the lists match or when the service has no list. startPosition goes
            // back to 0, as on every other path here that hands the service a list.
            audioService.setPlaylist(tempList);
            audioService.startPosition = 0;
        }
    }

    /**
     * loadShuffleMode returns null only when getPrefs returns null, and a missing key gives
     * SEQUENTIAL. So the local-list and service fallbacks are reached only without a preference
     * file; otherwise the stored value decides. A stored string that is not a ShuffleMode name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();

        if (null == playlistMode) {
            playlistMode = (playlist != null ?
                    playlist.shuffleMode : (audioService != null ?
                            audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }

        return playlistMode;
    }

    /**
     * Same rule as getShuffleMode: the REPEAT_MODE preference decides, defaulting to OFF when the
     * key is missing, and the local list or the service is consulted only when no preference file
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (null == repeatMode) {
            repeatMode = (playlist != null ?
                    playlist.repeatMode : (audioService != null ?
                            audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (null != preferences) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * playlist with the same name, id and current modes, but with no tracks added here, is handed
     * over through the manager's static setLoadedPlaylist, and the resource array ids travel as
     * extras for the manager to fill it. SAVE_AFTER_EXPANDING asks the manager to write the file
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76551_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio76551/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist newList = expander.build();

        Audio76551_PlaylistManager.setLoadedPlaylist(newList);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76551_track_files);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76551_track_titles);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76551_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76551_track_types);
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76551_playlist.json");
        expandIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * list, then restores the saved scroll row. Auto-play needs both a playlist and a bound
     * service; without them the request is left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76551));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The requested track starts only when the service is stopped, or paused on a
            // different list, so a track this list is already playing or paused on is not
            // interrupted. autoPlayTrack is cleared whether or not the track played, so the
            // request is tried once.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Turns one track into a ringtone, notification or alarm sound through SetRingtoneService. The
     * checks run in this order, and a failed check ends with a long toast: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and, for
     * ringtones only, a device with telephony. getSoundTypeName throws IllegalArgumentException
     * for any type other than the three RingtoneManager constants the callers use.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == ringtoneType)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                            ringtoneIntent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops the blinker and forces the time visible, since a blink tick may have left it
     * INVISIBLE; nothing happens until currentTimeView has been looked up. blinkState is not
     * reset, so the next blink may start in either phase.
     */
    private void stopBlinking() {
        if ((null != blinker) && (null != currentTimeView)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Named preference file that holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app508799.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();

        return (null != preferences ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();

        return (null != preferences ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Like the other view setters here, this looks the view up on first use and does nothing when
     * the layout has no such view.
     */
    private void setCurrentTime(String timeString) {
        if (null == currentTimeView) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (null != currentTimeView) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (null == totalTimeView) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (null != totalTimeView) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no_track comparisons follow the latest text. onStop and playTrack null titleView, which
     * forces a fresh lookup here.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == titleView) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }

        if (null != titleView) {
            titleView.setText(title);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases have no such runtime
     * check, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Used when the app may not write system settings. After the user agrees, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * continues with the storage step if the permission was granted. Cancel or back clears the
     * pending request; the pending fields are set first so they survive until then.
     */
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev442089.app508799"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * absent. When this is false, the context menu drops the ringtone entry and
     * setRingtoneFromItem refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Shows the refresh progress now, or once the refresh menu item exists.
    private void showRefreshAction() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu checks this flag after it finds refreshItem and calls back here.
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when no menu item exists yet, so a later onCreateOptionsMenu does
     * not start the spinner again.
     */
    private void hideRefreshAction() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Brings the seek bar, the times, the title and the play/pause buttons in line with the
     * service. The seek bar is looked up again each time because onStop clears it. With no
     * service, or with a service playing another list, everything resets to zero, the no_track
     * string and stopped, the rows are redrawn, and no seek listener is installed. Otherwise the
     * bar's max is the duration, positions and durations of -1 show "0:00", and positionUpdater is
     * scheduled while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if ((null == audioService) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the label only when no label was shown yet or it
                // still shows no_track, so a status or error text set by a broadcast is kept.
                if ((null == titleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the one-second refresh loop; positionUpdater reposts itself while the
                // service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A user drag seeks the service only while this list is the one playing, but the time
            // label follows the thumb either way; progress changes made by code are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ((fromUser) && (null != audioService)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False when either the service or the local list is missing; otherwise whatever
     * Playlist.isSameAs reports for the two lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;

        if ((null != audioService) && (null != playlist)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            playingCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return playingCurrentPlaylist;
    }

    /**
     * Saves the scroll row so a later refreshList returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedForConfigChange = false;
    }

    /**
     * Wires the player controls, restores dialog and menu state, then obtains a playlist. The
     * saved bundle is read before the playlist step, because showingTrackInfo and a pending info
     * item shorten the playlist load's max age to zero.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio76551_activity_title);

        // The player controls live in a ViewStub that is swapped for the music_controls layout.
        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout; if
        // inflation yields no view, the stub is hidden.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (null != controlsViewStub) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);

            View controlsInflated = controlsViewStub.inflate();

            if (null == controlsInflated) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Every control routes its clicks to onClick, which dispatches by view id.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (null != previousButton) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // row updates skip a full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1) {
            defaultTitleResId = TitleResolver.getDefaultId(this);
        }

        // Becomes true when a track-info fetch was in progress at save time; it only affects the
        // max age passed to loadPlaylist.
        boolean savedState = false;

        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedState = (null != pendingItem);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (null != intent) {
            // Index of a track to start automatically, or -1 when the intent has none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded through it and
        // arrives later by broadcast, while a fixed one is built right here from the four resource
        // arrays and shown at once. When the manager is busy, no second job starts: a fresh launch
        // only recomputes the expandable flag, and a running expansion gets its spinner back.
        if (!Audio76551_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76551_track_types, R.array.Audio76551_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A day's max age normally, and 0 when the track-info dialog was showing or an
                // info fetch was pending. For example, a rotation while dialog 2 is open gives
                // showingTrackInfo true and a max age of 0.
                long maxAge = (!showingTrackInfo && !savedState ? DateUtils.DAY_IN_MILLIS : 0L);

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio76551/playlist_3";
                expander = expander.addTracks(this,
                        R.array.Audio76551_track_files,
                        R.array.Audio76551_track_titles,
                        R.array.Audio76551_track_descriptions,
                        R.array.Audio76551_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The fixed list takes the persisted shuffle and repeat modes and is shown at
                // once; if the service is not bound yet, auto-play waits for onServiceConnected.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio76551_track_types, R.array.Audio76551_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio76551_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Derives the active and inactive tints and applies them to the player controls. With -1, the
     * active color is the toolbar theme's primary text color, or stays unchanged when the theme
     * attribute does not resolve; any other value is used directly. The inactive color is the
     * theme's secondary text color derived from the active one, or equals the active color when
     * there is no toolbar theme. The shuffle and repeat indicators always get the inactive tint
     * here, until updateShuffleIndicator or updateRepeatIndicator next runs.
     */
    private void applyThemeColors(int accentColor) {
        if (-1 == accentColor) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (0 != toolbarTheme) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (0 != toolbarTheme) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (null != playButton) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (null != pauseButton) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (null != shuffleView) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != repeatView) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (null != totalTimeText) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Builds the two dialogs this screen shows by id: 2 is the track-info dialog and 3 is the
     * progress dialog shown while info is fetched. The info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing with OK or back clears showingTrackInfo, so a later save
                            // does not bring the dialog back.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and drops the pending item, and removeDialog
                // discards the dialog so the next request creates it afresh. Nothing happens when
                // no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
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
     * Fills dialog 2 from the trackInfo strings, or for dialog 3 starts the fetch for pendingItem.
     * The framework calls this each time a dialog is shown, so showDialog(3) is what actually
     * launches a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text appear only when its string is non-empty;
            // otherwise all three are GONE. Only the title falls back to a fixed string.
            if ((showingTrackInfo) && (null != trackInfoView)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    title.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling before layout would have no content height to move
                        // within.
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
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Chooses the fetch by track type. A live stream whose uri passes isNewHtml gets a
            // ShoutcastInfoTask, and one matching lastBadHtml goes straight to showTrackInfo with
            // an empty result. An asset is read through an asset file descriptor, and anything
            // else through FileInfoTask by its uri. Each task reports through a listener that
            // holds this activity and the item.
            if (id == 3) {
                if (null != pendingItem) {
                    if (pendingItem.trackType.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;

                            pendingItem = item;

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio76551LoadListener(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingItem, LoadResult.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;

                        pendingItem = item;

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio76551InfoListener(this, item));
                            infoTask = assetTask;
                            try {
                                String assetFile = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                if ((null != folder) && (!"".equals(folder))) {
                                    assetFile = folder + "/" + assetFile;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (null != handler) {
                                    handler.post(new Audio76551InfoFallback(this, item));
                                }
                                return;
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(new Audio76551InfoListener(this, item));
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (null != handler) {
                    // With no pending item, a toast runnable is posted instead of starting a
                    // fetch.
                    handler.post(new Audio76551ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Forces the share action into the toolbar with its icon when sharing is allowed, or removes
     * it. The refresh item survives only when needRefreshAction is set; its reference is kept for
     * the spinner, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ((needRefreshAction)) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the persisted modes. Any shuffle mode other than
     * SEQUENTIAL marks shuffle_mode_on. For repeat, ONE_TRACK marks repeat_mode_single, ALL_TRACKS
     * marks repeat_mode_all, and anything else marks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (null != submenu) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem menuItem = submenu.findItem(itemId);

                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (null != submenu) {
                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(itemId);

                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; whenever handled ends false the item also goes to the superclass.
     * Repeat choices need a local playlist, while shuffle choices are applied with or without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (null != audioService) {
                    // Stop is sent to the service as an intent carrying its own stop action;
                    // without a bound service nothing is sent.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first so the list can return to it once the expanded
                // playlist arrives and refreshList runs.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text is chosen in this order: the service's current title, when a track is
                // loaded and the title is not no_track, plus the item's uri when it is shareable;
                // else the local list's current item through buildNowPlayingText; else, if the
                // text is still empty, listening_to with the default title.
                String shareText = "";

                if ((null != audioService) && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();

                    if ((null != title) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((null != audioItem) && (audioItem.isShareable())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleResolver.getTitle(this, defaultTitleResId));
                }

                Intent shareTrackIntent = new Intent("android.intent.action.SEND");

                shareTrackIntent.setType("text/plain");
                shareTrackIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareTrackIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Re-establishes everything onStop tore down. The playback service is bound only when no
     * binding exists or is pending, while the cache service is bound on every start. Each receiver
     * is registered only while its field is null, and onStop nulls the fields after unregistering,
     * so a start/stop pair leaves one registration each. updatePlaybackUi runs now and again once
     * onServiceConnected fires.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev442089.app508799.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection result arrives in
            // playbackConnection.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding's result arrives in cacheConnection, which also starts the first cache
        // sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (null == cacheReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED");

            intentFilter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DELETED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (null == audioReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if (null != audioReceiver) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all four receivers and drops the cached seek
     * bar and title view. The playback binding is tested by bindRequested, so a binding that is
     * still connecting is released too.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio76551_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            audioCacheService = null;
        }

        if (null != cacheReceiver) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The playlist reaches the manager through the static setLoadedPlaylist handoff rather than
     * the intent; only the file name travels as an extra.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.action.SAVE", null, this, Audio76551_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76551_playlist.json");
        Audio76551_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the keys onCreate reads back. pendingItem is stored only when a fetch is in progress,
     * and the dialog's scroll offset only while the dialog is showing, read from the live scroll
     * view.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (null != trackInfoView)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (null != sv) {
                trackInfoScrollY = sv.getScrollY();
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
    public void onResume() {
        super.onResume();
    }

    /**
     * When the screen comes back from stopped, an expandable list is refreshed according to the
     * manager's saved status: EXPANDED expands again, SAVED reloads with a day's max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio76551_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /**
     * Cancels the info fetch and clears references before the superclass tears down.
     * onSaveInstanceState has already run by now, so clearing pendingItem does not remove it from
     * the saved bundle.
     */
    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dispatches the player controls. Previous and next go to the service when it plays this list;
     * otherwise they only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (null != audioService) {
                        // Play gives the service the local list with a zero start position and
                        // starts at the list's current index, or at 0 without a list; PLAYER_TYPE
                        // 0 matches the value onStart binds with.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (null != playlist ? playlist.getCurrentIndex() : 0);

                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (null != audioService) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (null != audioService) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else {
                        if (null != playlist) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else {
                        if (null != playlist) {
                            playlist.next(Playlist.AdvanceSource.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; for
                // example, a stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                // toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the track at index. The local current index is set first, even when nothing can play.
     * The item comes from the adapter, and play is sent only when it exists and a service is
     * bound; the service gets the local list, a zero start position and no position restore.
     * titleView is cleared so the next title update looks it up again. If the connection is not up
     * yet, a bind is requested and onServiceConnected refreshes the UI; otherwise the UI is
     * refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (null != adapter ? (AudioItem) adapter.getItem(index) : null);

        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Adds a track's context entries, with the group id naming the action: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. The ringtone entry also needs telephony, and an
     * invalid position gets no entries at all.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set in onItemContextMenu.
        int trackIndex = menuItem.getItemId();

        // An item id of -1 is not treated as a track position and goes to the superclass, as do
        // unknown groups below.
        if (trackIndex != -1) {
            Intent intent;

            switch (menuItem.getGroupId()) {
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // A sound type passes through up to two grants: write-settings access first, then
                // storage permission. The group id becomes the pending type, so 1 ends up as
                // TYPE_RINGTONE in setRingtoneFromItem.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares one track's text, falling back to the default title when the built text
                // is empty.
                case 4:
                    if (shareAllowed) {
                        intent = null;

                        if (null != playlist) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (null != item) {
                                String shareText = buildNowPlayingText(item);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, TitleResolver.getTitle(this, defaultTitleResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Pause and stop, groups 16 and 17, act only when the service holds this list and
                // the chosen track is its current one; the start position and restore flag are
                // reset first.
                case 16:
                    if (null != audioService) {
                        if ((null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (null != audioService) {
                        if ((null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Info sets the pending item and shows the progress dialog, and onPrepareDialog
                // then starts the fetch.
                case 6:
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (null != item) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads and then plays a downloadable, non-live track. A PendingIntent for
                // PLAY at this index carries the playlist id, the manager prefix, the title and a
                // second PendingIntent that reloads the playlist file. The two get separate
                // NotificationIds request codes, since PendingIntents that differ only in extras
                // would otherwise match. A bound cache service queues the download directly;
                // otherwise a DOWNLOAD intent with AUTOPLAY true goes to the service.
                case 11:
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if ((null != item) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                            int nextNotificationId = NotificationIds.nextId();
                            Playlist list = playlist;
                            String title = item.title;

                            intent = new Intent("com.mivorio.dev442089.app508799.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);

                            if (null != list) {
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_ID", list.id);
                            }

                            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_MANAGER_PREFIX", Audio76551_PlaylistManager.getActionPrefix());

                            if ((null != title) && (!title.isEmpty())) {
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio76551_PlaylistManager.createLoadIntent(this, "Audio76551_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);

                            intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextNotificationId, intent, 0);

                            if (null != pendingIntent) {
                                if (null != audioCacheService) {
                                    audioCacheService.queueDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same checks as group 11, with AUTOPLAY false on the intent
                // path.
                case 12:
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if ((null != item) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Removes the cached file for any track, through the bound service or a DELETE
                // intent.
                case 19:
                    if (null != playlist) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (null != item) {
                            if (null != audioCacheService) {
                                audioCacheService.removeCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; there is no intent path.
                case 13:
                    if ((null != playlist) && (null != audioCacheService)) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (null != item) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Resets the saved position. For the service's current track it also seeks to 0;
                // for other tracks only the cache service value is reset, and without the cache
                // service nothing changes. Rows are redrawn only when something changed.
                case 18:
                    if ((null != audioService) && (null != playlist)) {
                        boolean changed = false;

                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);

                            if (null != audioCacheService) {
                                audioCacheService.setItemInt(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setItemInt(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast (loaded, downloading, downloaded, deleted) redraws all rows so
            // their cache state stays current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }

            // A newly loaded cache file is checked again against the files on disk and the player.
            if (("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED".equals(intent.getAction())) && (cacheConnected)) {
                // A sync that is already running is cancelled before a new one starts against the
                // newly loaded cache.
                if (null != cacheTask) {
                    cacheTask.cancel(true);
                }

                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio76551.this;
                cacheTask.execute();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player controls. Every broadcast is dropped unless
     * the service is playing this screen's list, so events for another list never touch these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED".equals(action)) {
                // state must name an AudioService.PlaybackState; valueOf throws on null or on an
                // unknown name.
                String state = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the bar and time, shows play, stops the blink, and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time; the other states stop the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (null != blinker) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need a seek bar that has already been looked up; onStop
                    // clears it, and updatePlaybackUi or the Stopped case set it again.
                    if (null != seekBar) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev442089.app508799.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT");

                        // An empty text becomes no_track; a real text is blanked while the service
                        // is stopped and a title other than no_track is shown.
                        if ((null == title) || (title.length() == 0)) {
                            title = getString(R.string.no_track);
                        } else {
                            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                title = "";
                            }
                        }

                        setTrackTitle(title);
                    } else {
                        if ("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev442089.app508799.broadcast.ERROR".equals(action)) {
                                // An error message takes the title's place; updatePlaybackUi keeps
                                // it there because it only overwrites missing or no_track titles.
                                String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE");

                                if (null != errorMessage) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps the new list in. Whether the service was
     * playing the old list is worked out before playlist is replaced, because the comparison would
     * otherwise use the new list. A missing service counts as not playing it, and a service with
     * no list counts as playing it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentPlaylist = true;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        playingCurrentPlaylist = servicePlaylist.isSameAs(playlist);
                    }
                } else {
                    playingCurrentPlaylist = false;
                }

                // The persisted modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio76551_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back, and if the service was playing the
                    // old list it is given the new one.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this list the time starts blinking again, as
                    // in onServiceConnected.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }

                    }
                }
            } else {
                PlaylistStatus playlistStatus;

                if ("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved list could be loaded, so one is built from the resource arrays
                    // instead.
                    expandPlaylist();
                } else if ("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // The same swap as PLAYLIST_LOADED, but without saving or a UI refresh; the
                    // spinner is hidden whether or not a list arrived.
                    boolean playingCurrentPlaylist = true;

                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null) {
                            playingCurrentPlaylist = servicePlaylist.isSameAs(playlist);
                        }

                    } else {
                        playingCurrentPlaylist = false;
                    }
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Audio76551_PlaylistManager.getLoadedPlaylist();

                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (playingCurrentPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }

                    }
                    hideRefreshAction();
                } else if ("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.mivorio.dev442089.app508799.Audio76551.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only an ERROR_EXPANDING status changes anything: it hides the spinner. The
                    // status must name a PlaylistStatus, or valueOf throws.
                    String state = intent.getStringExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS");

                    if (state != null) {
                        playlistStatus = PlaylistStatus.valueOf(state);

                        switch (playlistStatus) {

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

    /**
     * Bound in onStart and playTrack. On connect it takes the service from the binder, refreshes
     * the UI, and restarts the blink when the service is paused on this list. A service with no
     * tracks gets the local list. A service holding the same list replaces the local list and the
     * adapter's list with its own instance, so both sides work on one object. A service playing
     * another list is left alone. Pending auto-play then runs once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound drops. bindRequested stays set, so onStart does not bind again and
        // onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is given its current file and loads and merges this screen's
     * cache file; a fresh CacheSyncTask then reconciles the list, replacing any task already
     * running.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio76551_cache.dat");

            if (null != cacheTask) {
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio76551.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            cacheClient = null;
        }
    };
    /**
     * Runs every second while the service plays: it reads the position, moves the bar and the time
     * label, and reposts itself. It stops when the service or the seek bar is gone or when
     * playback ends. A position of -1 also goes to setProgress, which clamps it to the bar's
     * minimum, and the label shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Brings the cache state of each track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by the creator before execute; doInBackground reads the activity's playlist and
         * services through it on the worker thread.
         */
        Audio76551 activity;

        /**
         * Walks every track of the list until cancelled, corrects its cache entry and returns true
         * if anything changed. Entries with pinned set have their flag cleared when caching is off
         * or the file is gone. DOWNLOADED entries without it have the flag set when caching is on
         * and the file exists, and otherwise go back to NONE. With a service, QUEUED entries are
         * downloaded when resuming is enabled, and PLAYING or STREAMING entries that are not the
         * current track become STOPPED.
         */
        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoCacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isResumeQueuedEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();

                    for (int i = 0; ((i < trackCount) && (!isCancelled())); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (null != track) {
                            String trackPath = track.uri;
                            boolean isCurrentItem = (track.isSameAs(currentItem));

                            if (activity.audioCacheService.containsItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);

                                if (cacheItem.pinned) {
                                    if ((!autoCacheEnabled) || (!activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if ((autoCacheEnabled) && (activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;

                                if ((downloadEnabled) && (cacheState == CacheItem.CacheItemState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.trackType.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheItemState.PLAYING) || (cacheState == CacheItem.CacheItemState.STREAMING)) {
                                        if ((!playingCurrentPlaylist) || (!isCurrentItem)) {
                                            activity.audioCacheService.setItemState(trackPath, CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            if ((playingCurrentPlaylist) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheItemState.PLAYING);
                                    }

                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and DOWNLOADED checks run; queued
                    // downloads and play states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; ((i < trackCount) && (!isCancelled())); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (null != track) {
                            String trackPath = track.uri;

                            if (activity.audioCacheService.containsItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);

                                if (cacheItem.pinned) {
                                    if ((!autoCacheEnabled) || (!activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if ((autoCacheEnabled) && (activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackPath, CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Rows are redrawn only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if ((!isCancelled()) && (changed) && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isFileCached(String fullFileName) {
        boolean fileExists = false;

        if ((null != audioCacheService) && (null != fullFileName) && (fullFileName.length() > 0)) {
            String path = audioCacheService.getFilePath(fullFileName);

            fileExists = new File(path).exists();
        }

        return fileExists;
    }

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time's visibility. With blinkState false, the first tick hides
            // the time and the next one shows it.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
}
