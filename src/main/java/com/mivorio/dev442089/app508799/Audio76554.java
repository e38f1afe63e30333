/*
 * Shows an audio playlist with player controls and connects it to two bound services: AudioService
 * plays tracks, and AudioCacheService downloads cached files and keeps track of them.
 * Audio76554_PlaylistManager loads, expands and saves the playlist in the background. User actions
 * become Intents sent through startService, and results come back as local broadcasts that four
 * inner receivers apply to mPlaylist, the list adapter and the seek bar, time and title views. The
 * playlist is either built directly from resource arrays or, when expandable, loaded from a saved
 * JSON file and re-expanded when that load fails. onStart binds and registers everything and
 * onStop undoes each step, while shuffle and repeat modes persist in SharedPreferences and are
 * pushed to both the local and the service playlist.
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

public class Audio76554 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so a single helper is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Lower-cases the literal before appending, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager type constants to its localized label for error
     * toasts. setRingtone only receives TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM from its
     * callers, and any other value throws IllegalArgumentException rather than returning an empty
     * label.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
        }
        return getString(resId);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76554_activity_title);
    }

    /**
     * Wires up the controls and restores the track-info and refresh-spinner state written by
     * onSaveInstanceState. It then picks how the playlist is obtained: wait for a load or
     * expansion already running in the playlist manager, ask the manager to load the saved file,
     * or build the playlist in place from resource arrays. The service bindings themselves happen
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers, and onStart always runs after
        // onCreate.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76554_activity_title);

        // Replaces the stub with the music_controls layout. setInflatedId(View.NO_ID) keeps the id
        // declared on that layout's own root instead of overriding it, which onToolbarSwatchReady
        // relies on when it looks up R.id.music_controls. The stub is hidden if inflation yields
        // nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep a button already cached in the field; updatePlayPauseButtons does
        // the same lazy lookup later.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        // Every transport button routes to onClick, which dispatches on the view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the controls, the recycler is not null-checked, so audio_main must contain
        // R.id.recycler or onCreate throws here.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // -1 means not yet resolved; the default title is the fallback text when sharing finds
        // nothing better.
        if (mDefaultTitleResId == -1) {
            mDefaultTitleResId = TitleResolver.getDefaultId(this);
        }

        // Becomes true when the saved state shows the track-info dialog was open or a lookup was
        // pending; it later drives the saved-playlist age limit to 0.
        boolean restoreTrackInfoDialog = false;

        if (savedInstanceState != null) {
            // Both flags take the saved value; restoreTrackInfoDialog may also become true just
            // below when a pending lookup item was saved.
            mShowingTrackInfo =
                restoreTrackInfoDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            mLastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // Present only when onSaveInstanceState ran while a track-info lookup had been started
            // and not yet finished or cancelled.
            mGettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (mGettingTrackInfoItem != null) {
                restoreTrackInfoDialog = true;
            }
            mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Reapplied to the title view so the now-playing text survives recreation before any
            // service broadcast arrives.
            mStatusText = savedInstanceState.getString(STATUS_TEXT);
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mStartProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for one track index to be played once both the playlist and the
            // service are ready; -1 means none. refreshList or onServiceConnected consumes it,
            // whichever first finds both ready.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // refreshList and onServiceConnected start track 0 only while this flag is true.
        mRefreshPending = false;

        // A load or expansion is already running in the manager. Its result arrives as a
        // PlaylistManager broadcast, so none is started again here.
        if (Audio76554_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start nothing was restored, so the expandable and refresh-action flags
            // are recomputed; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio76554_track_types, R.array.Audio76554_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // Only expansion shows the toolbar spinner; a plain load does not.
            if (Audio76554_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are first loaded from Audio76554_playlist.json; a rejected file
            // leads to expansion through the NOT_LOADED broadcast.
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio76554_track_types, R.array.Audio76554_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // One day normally, so a copy saved 25 hours ago is rejected. With the track-info
                // dialog open or pending the limit becomes 0, so every saved copy is rejected and
                // the playlist is expanded again.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (mShowingTrackInfo || restoreTrackInfoDialog) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // takes the persisted shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio76554/playlist_5";
                Playlist.PlaylistExpander resourceExpander = pe.addTracks(this, R.array.Audio76554_track_files,
                        R.array.Audio76554_track_titles, R.array.Audio76554_track_descriptions,
                        R.array.Audio76554_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id that expandPlaylist sets,
                // so playlists built either way carry matching ids.
                resourceExpander.id = getClass().getName();
                mPlaylist = resourceExpander.build();
                refreshList();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive its colors from the toolbar theme, since no swatch
        // color exists yet.
        applyToolbarColors(-1);
    }

    /**
     * Share becomes a toolbar action only when shareInToolbar is set, and the refresh item exists
     * only when mNeedRefreshAction is set. If startRefreshAnimation ran before the menu existed,
     * it left mStartProgressWhenReady set, and the spinner is started here once mRefreshMenuItem
     * is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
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

        if (mNeedRefreshAction) {
            // Kept so that startRefreshAnimation and stopRefreshAnimation can swap this item's
            // action view.
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Nulled so that later animation calls only record the flag and never touch a removed
            // item.
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the same container that onCreate used when the base activity signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Radio-checks the sub-menu entries matching the current modes each time the menu is shown.
     * getShuffleMode and getRepeatMode read the persisted preference first. Any shuffle mode other
     * than SEQUENTIAL checks the "on" entry, and any repeat mode not listed in the switch keeps
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle sub-menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                boolean isOff = (mode == Playlist.ShuffleMode.SEQUENTIAL);
                int menuId = isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat sub-menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.refresh:
            // The scroll position is saved first because refreshList restores it when the expanded
            // playlist arrives through the EXPANDED broadcast.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // handled stays false for both shuffle entries, so the item is also passed to
        // super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat entries apply only when a playlist exists; otherwise handled stays false and
        // the superclass receives the item.
        case R.id.repeat_mode_off:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share:
            {
                // Text comes from the service when it has a track, otherwise from the playlist's
                // current item, and the no_track placeholder is never shared as a title. Example:
                // a service title "Song" with a shareable item gives the listening_to text for
                // "Song", then a space and the item's URI.
                String shareText = "";

                if (mService != null && mService.hasTrack()) {
                    String title = mService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = mPlaylist.getCurrentItem();
                    shareText = formatTrackText(currentItem);
                }

                // Falls back to the default title when neither source produced any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleResolver.getTitle(this, mDefaultTitleResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
            }
            break;
        case R.id.stop:
            // Stop is requested by sending the service's own stop action to its class through
            // startService. The item counts as handled even when no service reference exists.
            if (mService != null) {
                Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called on return from the system write-settings screen. If the permission is now granted,
     * the request saved in the pending fields is replayed, and that replay may still ask for
     * storage permission. If the permission is not granted, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
                    setRingtoneIfPermitted(mPendingRequestCode, mPendingTrackIndex);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Group ids for the per-track context menu. Each menu item's id is the track position, so
     * onContextItemSelected recovers the track from getItemId and the action from getGroupId. The
     * ringtone, notification and alarm ids also serve as runtime-permission request codes, which
     * onRequestPermissionsResult switches on.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SET_TRACK_INDEX = 14;
    private static final int MENU_GROUP_SET_TRACK_AND_PLAY = 15;
    private static final int MENU_GROUP_SET_TRACK_AND_PAUSE = 16;
    private static final int MENU_GROUP_SET_TRACK_AND_STOP = 17;
    private static final int MENU_GROUP_JUMP_TO_AND_PAUSE = 18;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_CACHE_NO_PLAY = 12;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 13;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
        // The three sound types share one flow. With WRITE_SETTINGS already granted, the request
        // moves on to the storage-permission check. Otherwise the user is first sent to the system
        // settings screen, and onActivityResult resumes the request.
        case MENU_GROUP_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneIfPermitted(MENU_GROUP_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                }
            }
            break;
        case MENU_GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneIfPermitted(MENU_GROUP_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                }
            }
            break;
        case MENU_GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneIfPermitted(MENU_GROUP_ALARM, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                }
            }
            break;
        // Shares formatTrackText for the long-pressed row rather than for the playing track, and
        // shows a toast instead when the row or the playlist is missing.
        case MENU_GROUP_SHARE:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(position);
                    if (item1 != null) {
                        String shareText = formatTrackText(item1);
                        if (shareText.length() == 0) {
                            shareText =
                                    getString(R.string.listening_to, TitleResolver.getTitle(this, mDefaultTitleResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Remembers the row and shows the progress dialog; onPrepareDialog starts the lookup task
        // that matches this item.
        case MENU_GROUP_TRACK_INFO:
            if (mPlaylist != null) {
                AudioItem item1 = mPlaylist.getItem(position);
                if (item1 != null) {
                    mGettingTrackInfoItem = item1;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Downloads the track and plays it when done. The cache side receives a PendingIntent that
        // starts AudioService with PLAY for this position and playlist, and that intent carries a
        // nested PendingIntent which reloads Audio76554_playlist.json. Live streams and
        // non-downloadable items are skipped.
        case MENU_GROUP_CACHE:
            if (mPlaylist != null) {
                AudioItem item1 = mPlaylist.getItem(position);
                if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                    // Each PendingIntent gets its own request code from NotificationIds.nextId().
                    // Otherwise, two PendingIntents with the same action and component would
                    // resolve to the same one, and with flags 0 the extras of the later request
                    // would be ignored.
                    int notifyId = NotificationIds.nextId();
                    Playlist playlist = mPlaylist;
                    String trackTitle = item1.title;

                    Intent playIntent = new Intent("com.mivorio.dev442089.app508799.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_MANAGER_PREFIX", Audio76554_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev442089.app508799.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio76554_PlaylistManager.createLoadIntent(this, "Audio76554_playlist.json");
                    PendingIntent loadPIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_LOAD_INTENT", loadPIntent);
                    PendingIntent pIntent = PendingIntent.getService(this, notifyId, playIntent, 0);
                    if (pIntent != null) {
                        // When the cache service is bound, the download is queued directly.
                        // Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                        // intent with AUTOPLAY true and the PendingIntent to fire.
                        if (mCacheService != null) {
                            mCacheService.queueDownload(item1.uri, false, true, pIntent);
                        } else {
                            // Send item to AudioCacheService
                            Intent downloadIntent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY_INTENT", pIntent);

                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // The same download without the play step: AUTOPLAY is false and no PendingIntent is
        // attached.
        case MENU_GROUP_CACHE_NO_PLAY:
            if (mPlaylist != null) {
                AudioItem item1 = mPlaylist.getItem(position);
                if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                    if (mCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev442089.app508799.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        mCacheService.downloadFile(item1.uri);
                    }
                }
            }
            break;
        case MENU_GROUP_DELETE_CACHED_FILE:
            // Acts only while the cache service is bound, cancelling the item's download by URI.
            if (mPlaylist != null && mCacheService != null) {
                AudioItem item1 = mPlaylist.getItem(position);
                if (item1 != null) {
                    mCacheService.cancelDownload(item1.uri);
                }
            }
            break;
        case MENU_GROUP_DELETE:
            // Removes the cached copy, directly when the service is bound or through a DELETE
            // intent to AudioCacheService otherwise.
            if (mPlaylist != null) {
                AudioItem item1 = mPlaylist.getItem(position);
                if (item1 != null) {
                    if (mCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev442089.app508799.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                    } else {
                        mCacheService.removeCachedFile(item1.uri);
                    }
                }
            }
            break;
        // Both groups play the row exactly as a tap on it does.
        case MENU_GROUP_SET_TRACK_AND_PLAY:
        case MENU_GROUP_SET_TRACK_INDEX:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case MENU_GROUP_SET_TRACK_AND_PAUSE:
            // Acts only on the row that is current in the playlist the service holds. The start
            // position and the restore flag are reset before the pause command is sent.
            if (mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                mService.startPosition = 0;
                mService.setRestorePosition(false);
                Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                startService(intent);
            }
            break;
        case MENU_GROUP_SET_TRACK_AND_STOP:
            if (mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                mService.startPosition = 0;
                mService.setRestorePosition(false);
                Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                startService(intent);
            }
            break;
        case MENU_GROUP_JUMP_TO_AND_PAUSE:
            // Rewinds the row to zero. For the playing row the service seeks to 0. Whenever the
            // cache service is bound, it also gets 0 stored for the row's URI. If the row is not
            // current and the cache service is unbound, nothing happens and the list is not
            // redrawn.
            if (mService != null && mPlaylist != null) {
                boolean seekToStart = false;
                if (mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    mService.startPosition = 0;
                    mService.setRestorePosition(false);
                    mService.seekTo(0);
                    if (mCacheService != null) {
                        mCacheService.setItemInt(mPlaylist.getUri(position), 0);
                    }
                    seekToStart = true;
                } else if (mCacheService != null) {
                    mCacheService.setItemInt(mPlaylist.getUri(position), 0);
                    seekToStart = true;
                }
                if (seekToStart) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text for one item. Any metadata present is appended in parentheses, in the
     * order album, artist, year, separated by commas. Example: title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". A shareable item then adds a space and its
     * URI. Without a title only the URI is used, and the result is always wrapped in the
     * listening_to string, even when empty.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // If shareable, append URI
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    } else {
                        text = title;
                    }
                    text += item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title the raw URI is used; if the URI is also null or empty, the wrapped
                // text stays empty.
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request before the dialog shows, because the answer arrives later in
     * onActivityResult. OK opens the system write-settings page for this package. Cancel or
     * dismissal clears the pending pair, so a later return from settings replays nothing.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        mPendingRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev442089.app508799"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    mPendingRequestCode = -1;
                    mPendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, okButtonListener, cancelListener);
    }

    /**
     * Second gate of the sound-setting flow, after WRITE_SETTINGS, checks WRITE_EXTERNAL_STORAGE.
     * The pending pair is stored first because the permission answer arrives in
     * onRequestPermissionsResult, which reads mPendingTrackIndex. With the permission held, the
     * menu group is mapped to a RingtoneManager type and the pending pair is cleared at once.
     */
    private void setRingtoneIfPermitted(int requestCode, int trackIndex) {
        mPendingRequestCode = requestCode;
        mPendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                // Explain first, then request the permission if the user agrees.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the field rather than the parameter. Both hold requestCode
                            // here, because only the negative and cancel paths clear the field,
                            // and they never request.
                            ActivityCompat.requestPermissions(Audio76554.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    mPendingRequestCode);
                            break;
                        default:
                            mPendingRequestCode = -1;
                            mPendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, okButtonListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Any other request code sets nothing, but still clears the pending pair.
            switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            mPendingRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the bound service, the local playlist, the
     * indicator icon and the REPEAT_MODE preference. getRepeatMode reads the preference first, so
     * the stored value wins on later reads. commit writes synchronously on the UI thread. The
     * toast is skipped for null or empty text, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffles the local playlist, then the service's playlist, skipping the service list when
     * hasSameOrder reports that it already matches mPlaylist. With no local playlist the service
     * list is shuffled without that check. Turning shuffle off only changes the mode fields and
     * does not reorder anything here. The mode is persisted under PLAYLIST_MODE, as the repeat
     * mode is under its key.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist shuffledList = null;
        if (mService != null) {
            shuffledList = mService.getPlaylist();
        }
        if (shuffledList != null) {
            shuffledList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (mPlaylist != null) {
                    if (!shuffledList.hasSameOrder(mPlaylist)) {
                        shuffledList.shuffle();
                    }
                } else {
                    shuffledList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color and keeps whatever drawable it has. SEQUENTIAL
     * resets the plain shuffle drawable and tints it with the toolbar color. The default branch
     * applies the same reset and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mToolbarColor;
                break;
            case SHUFFLE:
                color = mPrimaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the toolbar color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color. The colorPrimary filter set for
     * ALL_TRACKS is replaced by the setColorFilter after the switch, so mPrimaryColor is what
     * shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mToolbarColor;
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mPrimaryColor;
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = mPrimaryColor;
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share buttonListener, so callers tell OK from Cancel by checking which ==
     * BUTTON_POSITIVE. Dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Final checks before handing the track to SetRingtoneService. The checks are: external
     * storage mounted, a playlist present, a valid index, not a live stream, and telephony unless
     * the type is notification or alarm. Each failure shows its own toast. On success, the item,
     * the playlist folder and the RingtoneManager type are passed as extras.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    item = mPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            intent.putExtra("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The track whose info lookup is pending. The context menu sets it and onPrepareDialog reads
     * it. showTrackInfo, cancellation, an asset open failure and onDestroy clear it, and it is
     * saved across recreation.
     */
    AudioItem mGettingTrackInfoItem;

    /**
     * Ids for the managed dialogs, which are created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Receives the lookup result for an item. The task and the pending item are cleared at once,
     * and the dialog swap is posted to mHandler so that all view and dialog work runs on the UI
     * thread.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        mTrackInfoTask = null;
        mGettingTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null or empty result shows only the item title, with no stream section.
                    if (result == null || result == LoadResult.empty()) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        // Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
                        // "Tune". The stream section lists online or offline, where a non-zero
                        // status means online. It then lists current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }

                        mTrackInfoShoutcast =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every lookup result. The scroll position starts at the top.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while this flag is true.
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * volatile because Audio76554LoadListener writes it from the loader callback. It remembers the last
     * stream URI whose metadata fetch failed, so that URI is not fetched again.
     */
    volatile String mLastBadHtml;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * True while the track-info dialog is on screen. OK and cancel clear it, and it is saved so
     * that a recreated activity knows the dialog was open.
     */
    boolean mShowingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View mTrackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after the description text is set.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /**
     * True for a non-null URI other than mLastBadHtml. A null URI counts as not differing, so a
     * live stream with no URI skips the fetch and opens an empty info dialog.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(mLastBadHtml);
    }

    /**
     * The running lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader mTrackInfoTask;

    /**
     * The framework calls this only the first time each id is shown, or again after removeDialog,
     * so content for each showing is set in onPrepareDialog. Removing the dialogs after a lookup
     * makes the next showDialog build fresh ones.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling interrupts the task, clears the pending item and removes the dialog. If
            // no task is recorded, the cancel only dismisses the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancel the task
                  if (mTrackInfoTask != null) {
                      mTrackInfoTask.cancel(true);
                      mTrackInfoTask = null;
                      mGettingTrackInfoItem = null;
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });

            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);

            int layoutResId = R.layout.audio_track_info;
            // Inflated with a null parent because the AlertDialog supplies its own container.
            mTrackInfoView = factory.inflate(layoutResId, null);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only clears the flag; an AlertDialog button dismisses the dialog on its
                        // own.
                        mShowingTrackInfo = false;
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mShowingTrackInfo = false;
                }
            });

            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (mShowingTrackInfo && mTrackInfoView != null) {
                final TextView titleText = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section below follows the same pattern. With a non-empty value it
                // is shown with its text; otherwise its heading, line and text are all GONE.
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout, once the
                            // description's height is known; an immediate scrollTo could be
                            // clamped to a shorter view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Copied to a local because the task or the fallback path may clear the field.
            final AudioItem item = mGettingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A URI recorded in mLastBadHtml is not fetched again; the info dialog opens
                    // at once with an empty result.
                    if (differsFromLastBadHtml(item.uri)) {
                        mGettingTrackInfoItem = item;

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio76554LoadListener(this, item));
                        // Recorded before execute so that a cancel from the progress dialog can
                        // reach the task.
                        mTrackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                    // Live streams return here and never reach the asset or file branches.
                    return;
                }

                mGettingTrackInfoItem = item;

                // Asset paths are relative to the playlist folder. Example: folder "tracks" and
                // URI "a.mp3" open "tracks/a.mp3", while a null or empty folder uses the URI as
                // is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio76554InfoListener(this, item));
                    mTrackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is never executed; the pending
                        // state is cleared and the fallback runnable is posted instead.
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        mGettingTrackInfoItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Audio76554InfoFallback(this, item));
                        }
                    }
                    return;
                }

                FileInfoTask fileTask = new FileInfoTask(new Audio76554InfoListener(this, item));
                mTrackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            } else {
                // There is no track
                if (mHandler != null) {
                    mHandler.post(new Audio76554ToastRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mServiceBound && !mServiceBindRequested) {
            mServiceBindRequested = true;

            // The START action and player type ride on the bind intent; bindService does not
            // deliver this Intent to onStartCommand.
            Intent bindIntent = new Intent("com.mivorio.dev442089.app508799.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every onStart without a guard. mCacheBound becomes true only in
        // onServiceConnected, and onStop unbinds only when it is true.
        bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);

        // Cache broadcasts redraw the list, and a LOADED broadcast also restarts the cache sync.
        if (mCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev442089.app508799.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mCacheReceiver = new AudioCacheServiceReceiver();
            mLocalBroadcastManager.registerReceiver(mCacheReceiver, filter);
        }

        if (mReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev442089.app508799.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mReceiver = new AudioServiceReceiver();
            if (mReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable &&
                !Audio76554_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        if (mServiceBindRequested) {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceBindRequested = false;
        }

        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
            mCacheService = null;
        }

        if (mCacheReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mCacheReceiver);
            mCacheReceiver = null;
        }

        if (mReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        mTrackTitle = null;
        mSeekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, mGettingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, mLastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
           View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
           if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, mTrackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
        outState.putString(STATUS_TEXT, mStatusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list scroll position, playback state and current index in this activity's
        // preferences each time it leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending track-info lookup before the activity goes away.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfoItem = null;
        mService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;

                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    intent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * Stops the pause blink and forces the time visible, so a blink stopped mid-phase never leaves
     * it hidden. Does nothing until setCurrentTime has looked up mCurrentTime.
     */
    private void stopBlink() {
        if (mBlinkTimer != null && mCurrentTime != null) {
            mBlinkTimer.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (mBlinkTimer != null) {
            mBlinkTimer.start();
        }
    }

    /**
     * Sets the current index, then plays only if the adapter has an item at that position and a
     * service reference exists. Nulling mTrackTitle makes updatePlayerUi take the title from the
     * service again. When not bound, the play intent also serves as the bind intent, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        // The cast requires the adapter installed by refreshList to be an AudioListAdapter.
        AudioListAdapter audioAdapter = (AudioListAdapter)mRecyclerView.getAdapter();
        AudioItem item = audioAdapter != null ? (AudioItem)audioAdapter.getItem(trackIndex) : null;
        if (item != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.startPosition = 0;
            mService.setRestorePosition(false);

            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            mTrackTitle = null;

            if (!mServiceBound) {
                mServiceBindRequested = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    int mDisplayRotation = -1;

    /**
     * Mirrors AudioService state into the controls. Every broadcast is ignored while the service
     * is unknown or playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing resets the time and seek bar and shows pause. Playing refreshes the
                // whole player. Paused shows play and blinks the time. Stopped resets to zero,
                // shows play and blanks the title unless it already reads no_track.
                switch (state) {
                case Preparing:
                    if (mService != null) {
                        setTrackTitle(mService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (mSeekBar != null) {
                        mSeekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                case Stopped:
                    // The seek bar is looked up again when no reference is cached.
                    if (mSeekBar == null) {
                        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (mSeekBar != null) {
                        mSeekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so each row's state matches the
                // player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev442089.app508799.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);

                    String posText = TimeFormatter.format(pos);
                    setCurrentTime(posText);
                }
            } else if ("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by a blank if the title already shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (mService != null && mService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio76554_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's playlist with the persisted modes and hand it to the service; LOADED also saves it
     * and refreshes the player. NOT_LOADED starts an expansion. Among errors, only status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service's playlist
                // with the previous local one. The service is also synced when it holds no
                // playlist.
                boolean syncService = (mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSameAs(mPlaylist)));

                // Check for mode override in SharedPreferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // If the manager has no current playlist, the broadcast changes nothing.
                Playlist p = Audio76554_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    mPlaylist = p;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(mPlaylist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();

                    if (syncService) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // The blink restarts if the service is paused on the newly adopted playlist.
                    if (mService != null && isPlayingCurrentPlaylist()
                            && mService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = (mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSameAs(mPlaylist)));

                // Check for mode override in SharedPreferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio76554_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    mPlaylist = p;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(mPlaylist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        mService.setPlaylist(mPlaylist);
                        mService.startPosition = 0;
                    }
                }

                // Stops the spinner even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a status string that names no PlaylistStatus constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast, whether LOADED, DOWNLOADING, DOWNLOADED or DELETED, redraws the
            // rows.
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A newly loaded cache file is checked again against the files on disk and the player.
            if ("com.mivorio.dev442089.app508799.AudioCache.broadcast.LOADED".equals(intent.getAction()) && mCacheBound) {
                // An earlier sync is cancelled, so at most one sync result reaches the list.
                if (mCacheSyncTask != null) {
                    mCacheSyncTask.cancel(true);
                }
                mCacheSyncTask = new CacheSyncTask();
                mCacheSyncTask.execute();
            }
        }
    }

    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * Keys in the AudioActivity preferences file; the stored values are enum constant names.
     */
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private Toast toast = null;

    /**
     * Reuses a single Toast and updates its text, so quick shuffle or repeat toggles replace the
     * message instead of queueing several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only storage reports
     * a different state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist can be expanded, make sure it is current.
        if (mPlaylistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio76554_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
            }
        }
    }

    /**
     * The playlist manager loads the saved playlist file only if it is younger than
     * maxAgeMillisecs. Passing 0 rejects any saved copy, which makes the manager report
     * PLAYLIST_NOT_LOADED, and the receiver then re-expands.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.action.LOAD", null, this, Audio76554_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76554_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist beforehand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.action.SAVE", null, this, Audio76554_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76554_playlist.json");
        Audio76554_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Starts a background expansion from the resource arrays. The manager's current playlist is
     * first replaced by a new one carrying the name, the id and the persisted modes.
     * SAVE_AFTER_EXPANDING requests that the result be written to the same JSON file used for
     * loading. The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.Audio76554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76554_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio76554/playlist_5";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = this.getClass().getName();
        Audio76554_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76554_track_files);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76554_track_titles);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76554_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76554_track_types);
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.FILENAME", "Audio76554_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app508799.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Decides how the service adopts p. If the service holds a playlist that is neither identical
     * to mPlaylist (callers have already set it to p) nor the same as p, the service is left
     * untouched. Otherwise p takes over the service's position: the service's index if it still
     * points at the service's current item, else that item's position in p, searched by item and
     * then by URI. p also takes the service's playback state before it replaces the service
     * playlist.
     */
    private void setPlaylistFromManager(Playlist p) {
        if (mService == null || p == null) {
            return;
        }

        Playlist servicePlaylist = mService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.validate();
            if (!servicePlaylist.isIdentical(mPlaylist)) {
                if (!servicePlaylist.isSameAs(p)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service index is 3 but item 3 is not the service's current item; if
                // that item sits at 5 in p, p's current index becomes 5. If neither search finds
                // it, the index is -1 and p keeps its own current index.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mService.getCurrentItem())) {
                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null) {
                        index = p.indexOf(currentItem);
                        if (index == -1) {
                            index = p.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (p.isValidIndex(index)) {
                    p.setCurrentIndex(index);
                }
            }

            p.playbackState = mService.getPlaybackState();
        }

        mService.setPlaylist(p);
        mService.startPosition = 0;
    }

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private CacheClient cacheClient;

    /**
     * Attaches or updates the adapter, restores the scroll position, then may start playback. A
     * pending auto-play index wins and is consumed whenever both the service and the playlist
     * exist, playing only if the service is stopped or paused on another playlist. Otherwise track
     * 0 starts under the same condition, and only while mRefreshPending is set.
     */
    private void refreshList() {
        if (mRecyclerView == null) return;

        if (mRecyclerView.getAdapter() == null) {
            // Set up a new list.
            mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio76554));
        } else {
            // Give the existing adapter the current playlist.
            AudioListAdapter adapter = (AudioListAdapter)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreListPosition();

        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean isSame = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isSame)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                if (!mRefreshPending) {
                    return;
                }
                boolean isSame = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            mRefreshPending = false;
        }
    }

    /**
     * One file holds both modes, separate from the per-activity preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app508799.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins. The fallback chain of playlist, then service, then OFF applies
     * only when getPrefs returns null, because a missing key already reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mService != null) {
                mode = mService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode: the stored PLAYLIST_MODE wins, and a missing key reads as
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mService != null) {
                mode = mService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private boolean mRefreshPending;
    /**
     * -1 in both pending fields means no sound-setting request is waiting for a permission answer.
     */
    private int mPendingTrackIndex = -1;
    private int mPendingRequestCode = -1;
    /**
     * Request code for the write-settings screen, distinct from the menu group ids used for
     * runtime permissions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in this activity's getPreferences storage, written by saveListPosition;
     * restoreListPosition reads back only LIST_INDEX.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Scrolls to the stored first fully visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (mLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example in an empty list, so 0 is stored instead.
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    // Playback state and current index are written only when a playlist exists.
                    if (mPlaylist != null) {
                        editor.putString(PLAYER_STATE, mPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects are known and isSameAs matches the service's playlist with ours;
     * most controls and broadcasts act only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (mService == null || mPlaylist == null) {
            return false;
        }

        Playlist p = mService.getPlaylist();
        return mPlaylist.isSameAs(p);
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install, so no settings screen is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists. Returns false when the service is unbound or the name is empty.
     */
    private boolean isItemDownloaded(String filePath) {
        return mCacheService != null && filePath != null && filePath.length() > 0
                && new File(mCacheService.getFilePath(filePath)).exists();
    }

    /*
     * Interface for communication with the music service.
     */
    private AudioService mService;
    /**
     * mServiceBound is set by the connection callback, and mServiceBindRequested as soon as
     * bindService is called. onStop uses the latter to decide whether to unbind.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBindRequested = false;

    /**
     * The playlist shown by the list. After onServiceConnected adopts the service's instance, this
     * may be the same object the service holds.
     */
    private Playlist mPlaylist;

    /**
     * On connect, the service and the activity settle on a single playlist object. If the service
     * holds a non-empty playlist that is the same as ours, ours is replaced by the service's
     * instance and the adapter switches to it. If the service has none or an empty one, it
     * receives ours. A pending auto-play index or refresh then starts playback, and the mode
     * indicators are redrawn.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (AudioService)((ServiceBinder)service).serviceRef.get();
            mServiceBound = true;

            updatePlayerUi();

            // A service found paused on this playlist restarts the time blink.
            if (mService != null && isPlayingCurrentPlaylist()
                    && mService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (mPlaylist != null && mService != null) {
                Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.isSameAs(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mService.startPosition = 0;
                        mService.setRestorePosition(false);
                        AudioListAdapter audioAdapter = (AudioListAdapter)mRecyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    mService.setPlaylist(mPlaylist);
                    mService.startPosition = 0;
                    mService.setRestorePosition(false);
                }

                // Auto-play takes priority and clears mRefreshPending as well, so track 0 is not
                // started afterwards.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mRefreshPending = false;
                } else if (mRefreshPending) {
                    playTrack(0);
                    mRefreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mServiceBound = false;
        }
    };

    private boolean mCacheBound;
    private AudioCacheService mCacheService;

    /**
     * On connect, points the cache service at audio_cache.dat, calls loadAndMerge with this
     * activity's Audio76554_cache.dat, then restarts the sync task.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            mCacheBound = true;
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.loadAndMerge("Audio76554_cache.dat");
            if (mCacheSyncTask != null) {
                mCacheSyncTask.cancel(true);
            }
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mCacheBound = false;
            cacheClient = null;
        }
    };

    private LocalBroadcastManager mLocalBroadcastManager;

    private AudioServiceReceiver mReceiver;

    private CacheSyncTask mCacheSyncTask;

    private AudioCacheServiceReceiver mCacheReceiver;

    /**
     * Refreshes the seek bar, times, title and buttons from the service when it plays this
     * playlist. Otherwise it shows the idle state: a disabled seek bar, 0:00 times and the
     * no_track title. Returns early if the layout has no seek bar.
     */
    private void updatePlayerUi() {
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }
        if (mService != null && isPlayingCurrentPlaylist()) {
            mSeekBar.setEnabled(true);

            if (mService.hasTrack()) {
                mSeekBar.setMax(mService.getDuration());

                // The title is taken from the service only when no title view is cached or the
                // status is missing or still no_track, so an error message set by a broadcast is
                // not overwritten.
                if (mTrackTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                    String title = mService.getTrackTitle();
                    setTrackTitle(title);
                }

                int pos = mService.getCurrentPosition();
                String posString;
                // -1 means the service has no position yet; both time labels then fall back to
                // "0:00".
                if (pos != -1) {
                    mSeekBar.setProgress(pos);
                    posString = TimeFormatter.format(pos);
                } else {
                    mSeekBar.setProgress(0);
                    posString = "0:00";
                }
                setCurrentTime(posString);

                int dur = mService.getDuration();
                String durText;
                if (dur != -1) {
                    durText = TimeFormatter.format(dur);
                } else {
                    durText = "0:00";
                }

                setTotalTime(durText);

                if (mService.isPlaying()) {
                    // Starts the one-second progress loop, which keeps rescheduling itself while
                    // playback continues.
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            } else {
                mSeekBar.setProgress(0);
            }

            // A new listener is installed on every refresh and replaces the previous one.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                    // Only user drags cause a seek, and only on this playlist; programmatic
                    // setProgress calls arrive with fromuser false and are ignored.
                    if (fromuser && mService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            mService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(mService.isPlaying());
        } else {
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles cache entries for this playlist off the UI thread. An item counts as kept when
     * caching is enabled and its file exists. Each pinned item that should not be kept gets
     * setItemFlag(false), and each unpinned DOWNLOADED item is flagged if kept or reset to NONE if
     * not. With a service present, QUEUED items download when resume-queued is on, stale PLAYING
     * or STREAMING marks become STOPPED, and the playing item is marked PLAYING, STREAMING or
     * PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (mPlaylist != null && mCacheService != null) {
                boolean isKeepCached = CacheSettings.isCachingEnabled();
                boolean isAutoDownload = CacheSettings.isResumeQueuedEnabled();
                if (mService != null) {
                    boolean isCurrentPlaylistPlaying = mPlaylist.isSameAs(mService.getPlaylist());
                    // isSame only matters when isCurrentPlaylistPlaying is true, per the checks
                    // below.
                    AudioItem item = isCurrentPlaylistPlaying ? mService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0, n = mPlaylist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item1 = mPlaylist.getItem(i);
                        if (item1 == null) continue;

                        String itemUrl = item1.uri;
                        boolean isSame = item1.isSameAs(item);

                        if (mCacheService.containsItem(itemUrl)) {
                            CacheItem ci = mCacheService.getItem(itemUrl);
                            if (ci.pinned) {
                                boolean shouldBeKept = isKeepCached && isItemDownloaded(ci.fileName);
                                if (!shouldBeKept) {
                                    mCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean shouldBeKept = isKeepCached && isItemDownloaded(ci.fileName);
                                if (shouldBeKept) {
                                    mCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    mCacheService.setItemState(itemUrl, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheItemState state = ci.state;
                            if (isAutoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                if (item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                                    mCacheService.downloadFile(item1.uri);
                                }
                            } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                if (!isCurrentPlaylistPlaying || !isSame) {
                                    mCacheService.setItemState(itemUrl, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (isCurrentPlaylistPlaying) {
                            if (isSame) {
                                if (mService.isPlaying()) {
                                    if (mService.isStreaming()) {
                                        mCacheService.setItemState(itemUrl, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        mCacheService.setItemState(itemUrl, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (mService.isPaused()) {
                                    mCacheService.setItemState(itemUrl, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the keep-or-release step runs; continue
                    // skips rows that need no change, so they never set changed.
                    for (int i = 0, n = mPlaylist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item == null) continue;

                        String itemUrl = item.uri;

                        if (mCacheService.containsItem(itemUrl)) {
                            CacheItem ci = mCacheService.getItem(itemUrl);
                            if (ci.pinned) {
                                boolean shouldBeKept = isKeepCached && isItemDownloaded(ci.fileName);
                                if (shouldBeKept) {
                                    continue;
                                }
                                mCacheService.setItemFlag(itemUrl, false);
                            } else if (ci.state != CacheItem.CacheItemState.DOWNLOADED) {
                                continue;
                            } else {
                                boolean shouldBeKept = isKeepCached && isItemDownloaded(ci.fileName);
                                if (shouldBeKept) {
                                    mCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    mCacheService.setItemState(itemUrl, CacheItem.CacheItemState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when requested and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playPause) {
        boolean showPause = false;
        if (playPause) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs once a second on the seek bar's message queue while the service plays. It stops when
     * the service reference is gone, when the seek bar was nulled as in onStop, or when playback
     * has ended.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mService == null) {
                return;
            }

            if (mSeekBar != null) {
                int pos = mService.getCurrentPosition();
                String posString;
                if (pos != -1) {
                    mSeekBar.setProgress(pos);
                    posString = TimeFormatter.format(pos);
                } else {
                    mSeekBar.setProgress(pos);
                    posString = "0:00";
                }
                setCurrentTime(posString);
                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Feature switches read by the options and context menus; all start enabled and no code in
     * this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInToolbar = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();

    // Toggles the current time display while playback is paused.
    private BlinkController mBlinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (mCurrentTime != null) {
                if (blinkOn) {
                    mCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTime.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Blink phase: true means the next tick makes the time visible, after which the phase flips.
     */
    private boolean blinkOn = false;

    /**
     * Views found lazily by the setters; onStop nulls mTrackTitle and mSeekBar so they are looked
     * up again.
     */
    private TextView mTrackTitle;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    /**
     * mStatusText keeps the text even when the view is missing. It is saved in the instance state
     * and compared with no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        mStatusText = text;

        if (mTrackTitle == null) {
            mTrackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (mTotalTime == null) {
            mTotalTime = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTime != null) {
            mTotalTime.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(text);
        }
    }

    private boolean mStartProgressWhenReady;
    private boolean mNeedRefreshAction;
    private MenuItem mRefreshMenuItem;

    /**
     * If the refresh item exists, the spinner shows now. Otherwise mStartProgressWhenReady stays
     * true and onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshAnimation() {
        mStartProgressWhenReady = true;
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
            mStartProgressWhenReady = false;
        }
    }

    /**
     * Also clears the request flag, so a menu created later does not start an outdated spinner.
     */
    private void stopRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, (View) null);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * True when the playlist goes through Audio76554_PlaylistManager for load, expand and save;
     * false when onCreate builds it directly.
     */
    private boolean mPlaylistIsExpandable;
    private String mStatusText;

    private SetRingtoneReceiver mSetRingtoneReceiver;
    int mDefaultTitleResId = -1;
    private PlaylistManagerReceiver mPlaylistReceiver;

    private int mAutoPlayTrack = -1;

    /**
     * With -1, the primary color comes from the toolbar theme's primary text color; any other
     * value is used directly. The toolbar color is the theme's secondary text color derived from
     * the primary one, or equals the primary color when the theme attribute is missing. Transport
     * buttons, time and title take the primary color; the shuffle and repeat indicators take the
     * toolbar color until a mode update retints them. If -1 is passed and the attribute resolves
     * to 0, mPrimaryColor keeps its previous value.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int tbResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbResId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, tbResId));
                mPrimaryColor = swatchColor;
            }
        } else {
            mPrimaryColor = swatchColor;
        }

        mToolbarColor = mPrimaryColor;
        int tbResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbResId != 0) {
            mToolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, tbResId), mPrimaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mPrimaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(mPrimaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mPrimaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            mSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private int mSwatchColor;
    /**
     * Starting tint for both colors until applyToolbarColors assigns them, which onCreate does
     * when the toolbar theme attribute resolves.
     */
    private int mPrimaryColor = -536870913;
    private int mToolbarColor = -536870913;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingTrackIndex = -1;
    }
}
