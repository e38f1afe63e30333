/*
 * Runs the same jobs on each screen class its subclasses name. Resources are looked up by the
 * class's simple name: the "_track_titles", "_track_descriptions" and "_track_files" arrays give
 * the three rows, and the "_activity_title" string gives the launcher entry. setUp writes a
 * 20000-byte file named after row 1's url into a temporary folder served by StubServer on
 * DEFAULT_PORT, makes every media source report 60000 ms, and runs AsyncTasks inline. open creates
 * AudioService and AudioCacheService instances, registers their binders for the screen's bind
 * intents, and starts the screen from MainActivity's list. After that, run hands each started
 * intent to one of those two instances, to a new service instance, or to started. Each test drives
 * the screen through rows, buttons, the toolbar menu and row context menus, then checks the
 * services' state, toasts and dialogs.
 */
package com.mivorio.dev442089.app508799;

import static com.mivorio.dev442089.app508799.ScreenTests.addAssetTags;
import static com.mivorio.dev442089.app508799.ScreenTests.closeInfo;
import static com.mivorio.dev442089.app508799.ScreenTests.row;
import static com.mivorio.dev442089.app508799.ScreenTests.text;
import static com.mivorio.dev442089.app508799.ScreenTests.assertPlaying;
import static com.mivorio.dev442089.app508799.ScreenTests.assertRowIcon;
import static com.mivorio.dev442089.app508799.ScreenTests.assertRingtoneService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The jobs of the screens that carry their own copy of the player code (Audio76551, 76554, 76557,
 * 76558), run on each screen by its test class. The screen is started from the launcher, bound to
 * running audio and cache services; the stand-in server on DEFAULT_PORT serves its playlist's url
 * file, the stream and the stream's status page. The playlist: an asset tone (row 0), a url file
 * (row 1), the live stream (row 2).
 */
public abstract class AudioScreenTestBase<A extends Activity> {

    /**
     * Prefix of the action and extra names the screen and services use.
     */
    private static final String P = "com.mivorio.dev442089.app508799.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The screen class. It is built from the intent that the launcher started.
     */
    private final Class<A> type;
    /**
     * The simple class name. It picks the screen's resources, its launcher row and its own cache
     * file, name + "_cache.dat".
     */
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents for SetRingtoneService, and for FileDownloader while runDownloads is false. They are
     * kept here for the assertions instead of being run.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * open registers both bind intents with the application shadow. run skips any start that
     * filterEquals one of them.
     */
    private final Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    /**
     * When false, run keeps downloader intents in started instead of running them, so a download
     * stays QUEUED and can be cancelled.
     */
    private boolean runDownloads = true;
    private File files;
    private StubServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<A> controller;
    private A screen;
    private String[] titles;
    private String[] descriptions;
    private String[] uris;

    AudioScreenTestBase(Class<A> type) {
        this.type = type;
        this.name = type.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        titles = array("_track_titles");
        descriptions = array("_track_descriptions");
        uris = array("_track_files");
        files = tmp.newFolder();
        // The file is named after the last path segment of row 1's url, so the server has
        // something to serve for that url.
        Files.write(new File(files, Uri.parse(uris[1]).getLastPathSegment()).toPath(), new byte[20000]);
        server = StubServer.start(StubServer.DEFAULT_PORT, files, 128);
        // Every player reports a length of 60000 ms, which the screen shows as "1:00" in
        // time_total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run at once on the calling thread, so their results are in place when the
        // next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the shared static map so that a map from an earlier test (such as the one the
        // sync test publishes) is not found here.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        dropReceivers();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        dropReceivers();
    }

    /**
     * A new LocalBroadcastManager, so the receivers of the screens and services of other tests
     * (Robolectric keeps the support library's singleton) don't get this test's broadcasts.
     */
    private static void dropReceivers() throws Exception {
        // This reflects into the support library's singleton field. Setting it to null makes the
        // next getInstance build a new manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // --- the jobs ---

    @Test
    public void listPlaysAndTheControlsPauseResumeSkipAndSeek() throws Exception {
        start();
        assertEquals(3, list().getAdapter().getItemCount());
        // Rows 0 to 2 show the titles in playlist order.
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(uris[1], audio.getCurrentItem().uri);
        assertPlaying(screen, true);
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Reports a user drag to 30000. The audio service seeks there, and the screen shows
        // "0:30", within 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, audio.getCurrentPosition(), 1000);
        assertEquals("0:30", text(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertPlaying(screen, false);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(uris[1], audio.getCurrentItem().uri);
        // From row 1, next moves to row 2. Two presses of prev then go 2 to 1 to 0, so row 0 ends
        // up current.
        click(R.id.next);
        assertEquals(titles[2], text(screen, R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals(0, playlist().getCurrentIndex());
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenu() throws Exception {
        start();
        // the list has no remote playlist to expand, so there is nothing to refresh
        assertNull(menuItem(R.id.refresh));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // checked rebuilds the options menu first, so this reads the state the screen sets while
        // preparing the menu, not a stale check mark.
        assertTrue(checked(R.id.shuffle_mode_on));
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The repeat indicator's drawable is checked by resource id. After one tap it shows the
        // repeat-one icon, matching ONE_TRACK.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertTrue(checked(R.id.repeat_mode_all));
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        assertTrue(checked(R.id.shuffle_mode_off));

        // Row 0 is played first so that share has a current track to name. After stop,
        // goto_current_track finds none.
        row(screen, 0).performClick();
        run();
        select(R.id.share);
        assertEquals("Listening to " + titles[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertPlaying(screen, false);
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheTrackTexts() throws Exception {
        start();
        // The status page title is appended to the stream's own title after a blank line, as
        // asserted below.
        server.setTitle("Song X");
        choose(2, R.string.audio_context_menu_track_info);
        View info = info();
        assertEquals(titles[2] + "\n\nSong X", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
        assertEquals(descriptions[2], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        closeInfo(screen);
        // Even with tags added to row 0's asset, the title still comes from the playlist, while
        // artist, album and year come from the tags.
        addAssetTags(app, uris[0], "Tag title", "Artist", "Album", "2001");
        choose(0, R.string.audio_context_menu_track_info);
        info = info();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(descriptions[0], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStatusPageThatCantBeReachedIsNotAskedAgain() throws Exception {
        start();
        // the server's port is held by a socket that hangs up on every connection
        server.stop();
        ServerSocket hangUp = new ServerSocket();
        hangUp.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), StubServer.DEFAULT_PORT));
        new Thread(() -> {
            try {
                while (true)
                    hangUp.accept().close();
            } catch (IOException e) {
                // closed
            }
        }).start();
        choose(2, R.string.audio_context_menu_track_info);
        // With the status page unreachable, the dialog keeps the plain title and hides the status
        // text.
        assertEquals(titles[2], text(info(), R.id.title_text));
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo(screen);
        hangUp.close();
        // The server comes back with a title, yet the status text stays hidden. This shows the
        // screen does not ask again after the failure.
        server = StubServer.start(StubServer.DEFAULT_PORT, files, 128);
        server.setTitle("Song X");
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals(titles[2], text(info(), R.id.title_text));
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aMissingAssetShowsItsTitleAndDescription() throws Exception {
        start();
        // Pointing the playlist at a folder without the asset makes tag reading fail, so the
        // dialog falls back to the playlist's title and description.
        playlist().folder = "missing";
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], text(info(), R.id.title_text));
        assertEquals(descriptions[0], text(info(), R.id.description_text));
    }

    @Test
    public void soundsAskForThePermissionsAndShareSendsTheTrack() throws Exception {
        start();
        // The write-settings app-op is denied first, so choosing a ringtone sends the user to the
        // system settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        closeInfo(screen);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back. The screen then asks for storage
        // permission, and no ringtone service starts until that permission is granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(started.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        run();
        assertRingtoneService(started, titles[0], RingtoneManager.TYPE_RINGTONE);

        choose(1, R.string.audio_context_menu_alarm_sound);
        assertRingtoneService(started, titles[1], RingtoneManager.TYPE_ALARM);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertRingtoneService(started, titles[0], RingtoneManager.TYPE_NOTIFICATION);
        // A live stream is refused as an alarm sound. With storage removed, a notification sound
        // is refused too, and neither case leaves a ringtone intent in started.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());

        choose(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // For a url row, the shared text adds the url after the title.
        assertEquals("Listening to " + titles[1] + " " + uris[1], send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadItemsDownloadPlayRewindDeleteAndCancel() throws Exception {
        start();
        choose(1, R.string.audio_context_menu_download);
        assertTrue(cache.hasCachedFile(uris[1]));
        assertRowIcon(screen, 1, R.drawable.ic_offline_pin_black_24dp);
        choose(1, R.string.audio_context_menu_delete_download);
        assertFalse(cache.hasCachedFile(uris[1]));
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());

        choose(1, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.hasCachedFile(uris[1]));
        assertTrue(audio.isPlaying());
        assertEquals(uris[1], audio.getCurrentItem().uri);
        audio.seekTo(30000);
        // The saved position of the item is set to 30000 as well, so play_from_start must reset
        // both the player and the cache entry to 0.
        cache.setItemInt(uris[1], 30000);
        choose(1, R.string.audio_context_menu_play_from_start);
        assertEquals(0, audio.getCurrentPosition(), 1000);
        assertEquals(0, cache.getItem(uris[1]).position);

        choose(1, R.string.audio_context_menu_delete_download);
        // From here on downloads are kept in started instead of run. The new download therefore
        // stays QUEUED, and the cancel intent is the last one kept.
        runDownloads = false;
        choose(1, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getItem(uris[1]).state);
        choose(1, R.string.audio_context_menu_cancel_download);
        Intent cancel = started.get(started.size() - 1);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uris[1], cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void theBoundCacheIsSyncedOnConnectingAndAgainOnceTheScreensCacheFileIsMerged() throws Exception {
        // pinned entries whose files are gone: one in the shared map, one in the screen's own file
        AudioCacheMap shared = new AudioCacheMap(1024, null);
        shared.setItemName(uris[1], "gone1.mp3");
        shared.setItemFlag(uris[1], true);
        AudioCacheService.putCacheMap("audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(1024, null);
        own.setItemName(uris[2], "gone2.mp3");
        own.setItemFlag(uris[2], true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name + "_cache.dat", Context.MODE_PRIVATE))) {
            own.writeTo(out);
        }
        open();
        // Only the main looper is idled, and no started service runs. Row 1 is already uncached
        // here, so the sync happens on connecting, before the merge.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.hasCachedFile(uris[1]));
        // Running the started services lets the screen's own file be merged. Row 2 then shows up
        // as an entry, and the sync that follows leaves it uncached.
        run();
        assertTrue(cache.containsItem(uris[2]));
        assertFalse(cache.hasCachedFile(uris[2]));

        // Pausing and stopping the screen must release both bound services.
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    // --- helpers ---

    private void start() throws Exception {
        open();
        run();
    }

    /** Starts the screen from the launcher, bound to running audio and cache services. */
    private void open() throws Exception {
        // These instances stay fixed for the test. The screen's binds and every start run routes
        // to AudioService or AudioCacheService all reach them.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.list);
        // The screen's launcher row is found by its class name in the activity class array, and
        // that row must show the screen's title.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        assertEquals(app.getString(resource(name + "_activity_title", "string")), screens.getAdapter().getItem(position));
        screens.performItemClick(null, position, 0);
        // The screen is built from the very intent the launcher started, so its extras and flags
        // are those of a real launch.
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /**
     * Runs what the screen started, as the device would: the services (an IntentService's
     * onHandleIntent on a new instance), the broadcasts and posted work; keeps the intents of the
     * ringtone service (and of the downloader while downloads don't run) in started.
     */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache))
                continue;
            // Starts of the two bound services go to the same instances the screen is bound to,
            // rather than to new ones.
            if (service == AudioService.class)
                audio.onStartCommand(intent, 0, 1);
            else if (service == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else if (service == SetRingtoneService.class || (service == FileDownloader.class && !runDownloads))
                started.add(intent);
            else {
                // Any other service is an IntentService. onHandleIntent is protected, so it is
                // called through reflection on a new instance, and its work finishes on this
                // thread.
                Service instance = Robolectric.buildService((Class<? extends Service>) service, intent).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, intent);
            }
            // Broadcasts and posted work from this service are delivered before the next started
            // intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(resource(name + suffix, "array"));
    }

    /**
     * Looks up a resource id by name in the app's package; getIdentifier returns 0 when no such
     * resource exists.
     */
    private int resource(String resourceName, String kind) {
        return app.getResources().getIdentifier(resourceName, kind, app.getPackageName());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs whatever the click started, so the assertions see the services after they have
        // acted.
        run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        return audio.getPlaylist();
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app-op for this app's uid and package. The ringtone test toggles
        // it between denied and allowed.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The content of the track info dialog, null when it isn't showing. */
    private View info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog only counts while it is showing, so a dialog that was closed reads as
        // null.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
    }

    /** The item of the options menu, which lives in the toolbar. */
    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Whether the item is checked when the options menu is shown again. */
    private boolean checked(int id) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menuItem(id).isChecked();
    }

    private void select(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and taps the item with that title in the context menu it shows. */
    private void choose(int position, int title) throws Exception {
        // The long press must be handled. It shows an AlertDialog whose list items are the context
        // menu's MenuItems.
        assertTrue(row(screen, position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their displayed title, so a job fails here if the screen does
            // not offer it for that row.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                run();
                return;
            }
        }
        fail("no menu item " + screen.getString(title));
    }
}
