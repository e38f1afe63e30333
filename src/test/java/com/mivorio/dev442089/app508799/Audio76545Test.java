/*
 * Drives the Audio76545 screen under Robolectric from end to end. setUp writes radio.m3u and a
 * 20000-byte track1.mp3 into a temporary folder, serves them with StubServer, creates the audio
 * and cache services and opens the screen through the launcher list. Each test acts as a user
 * would, by tapping rows, buttons, the toolbar menu or a row's long-press context menu, and then
 * calls run so the services, broadcasts and posted work the action started actually execute. It
 * then asserts on the services, list rows, toasts, dialogs and recorded intents. The cache map and
 * current playlist are static, so setUp and tearDown clear both and every created service is
 * destroyed.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The screen Audio76545, started from the launcher, with its playlist expanded by its manager from
 * the stand-in server's radio.m3u: Tone A (asset), Track 1 (url), Radio (the live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76545Test {

    /**
     * Prefix for the app's action names and preference file names, all of which live in the app
     * package.
     */
    private static final String P = "com.mivorio.dev442089.app508799.";
    /**
     * The URL of the second list row, "Track 1"; it points at the track1.mp3 that setUp writes and
     * the server on port 8765 serves.
     */
    private static final String TRACK1 = "http://127.0.0.1:8765/files/track1.mp3";

    /**
     * Gives every test its own folders for the served files, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents that run records instead of executing: every SetRingtoneService start, and
     * FileDownloader starts while runDownloads is false.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Controllers of the services created by start, kept so that tearDown can destroy each one.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * The intent the screen binds the audio service with; run skips started intents that are
     * filterEquals to it, and open registers the service's binder under it.
     */
    private final Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    /**
     * When false, run records FileDownloader intents in started instead of running them, which
     * leaves a download QUEUED for the cancel test.
     */
    private boolean runDownloads = true;
    private StubServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio76545> controller;
    private Audio76545 screen;

    @Before
    public void setUp() throws Exception {
        // A new folder for each test, so the served files never carry over between tests.
        File files = tmp.newFolder();
        // The playlist file lists only the live stream URL at /stream, on the same port as the
        // track.
        Files.write(new File(files, "radio.m3u").toPath(), "#EXTM3U\nhttp://127.0.0.1:8765/stream\n".getBytes("UTF-8"));
        // 20000 zero bytes; the download test asserts that the cached copy has exactly this
        // length.
        Files.write(new File(files, "track1.mp3").toPath(), new byte[20000]);
        // The 128 matches the "Bitrate: 128 kbps" that the track info test expects in the stream
        // status.
        server = StubServer.start(StubServer.DEFAULT_PORT, files, 128);
        // Every media source reports 3723000 ms with no preparation delay, so playback starts at
        // once and the total time reads 3723 s = 1 h 2 min 3 s, shown as "1:02:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3723000, 0));
        // AsyncTasks run inline on the calling thread, so their results are in place as soon as
        // the main looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache and ringtone jobs need mounted external storage;
        // liveStreamAndMissingStorageGiveTheirToasts switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache map and current playlist are static, so they are set to null before the screen
        // opens and nothing from another test leaks in.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio76545_PlaylistManager.setCurrentPlaylist(null);
        open();
    }

    /** Leaves no receiver, service or map of this test to the next: the app's registries are static. */
    @After
    public void tearDown() {
        // The screen is taken through pause, stop and destroy first, while the services it is
        // bound to still exist.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services)
            service.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio76545_PlaylistManager.setCurrentPlaylist(null);
        // Frees the port, so the next test's server can start on it again.
        server.stop();
    }

    // --- the jobs ---

    @Test
    public void listShowsTheExpandedPlaylistSavedOnStop() throws Exception {
        // The three rows come from the expansion: Tone A, Track 1 and the Radio stream.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone A", text(row(screen, 0), R.id.row_title));
        assertEquals("A remote file that can be downloaded", text(row(screen, 1), R.id.row_description));
        assertEquals("Radio", text(row(screen, 2), R.id.row_title));
        // Deletes the file the manager saved while expanding, so the later read can only pass if
        // stopping the screen wrote it again.
        File saved = app.getFileStreamPath("Audio76545_playlist.json");
        assertTrue(saved.delete());

        // a freshly expanded list that the manager did not save yet is saved when the screen stops
        app.getSharedPreferences(P + "Audio76545.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.pause().stop();
        run();
        // The quoted title "Radio" in the JSON shows that the expanded list, stream row included,
        // was written.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("\"Radio\""));

        // the next start loads it from the file, without the server
        server.stop();
        // open builds new services and a new screen; with the server gone, only the saved file can
        // supply the three rows.
        open();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Track 1", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void listDrawsTheDividerInTheRoomAboveItsRow() throws Exception {
        List<Rect> drawn = new ArrayList<>();
        // Records the bounds it is drawn with instead of painting, so the test can see where the
        // decoration put each divider.
        ShapeDrawable divider = new ShapeDrawable() {
            @Override
            public void draw(Canvas canvas) {
                drawn.add(copyBounds());
            }
        };
        // A height of 2 lets the assertion below show that the decoration sizes the divider by its
        // intrinsic height.
        divider.setIntrinsicHeight(2);
        // The adapter's field holds the item decoration, and the decoration's field holds its
        // drawable; both are private, so reflection swaps in the recorder.
        Field decoration = AudioListAdapter.class.getDeclaredField("divider");
        Field drawable = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        decoration.setAccessible(true);
        drawable.setAccessible(true);
        drawable.set(decoration.get(list().getAdapter()), divider);
        // Invalidating makes the list measure the decoration again with the new drawable's height
        // before it draws.
        list().invalidateItemDecorations();
        View above = row(screen, 0);
        View below = row(screen, 1);
        // A 480 by 2000 bitmap is large enough that all three rows are laid out and drawn.
        list().draw(new Canvas(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888)));
        // Only one divider is drawn across the three rows, because the decoration is selective
        // about which rows get one.
        assertEquals(1, drawn.size());
        assertEquals(2, drawn.get(0).height());
        // The divider must sit wholly in the gap between the bottom of row 0 and the top of row 1.
        assertTrue(drawn.get(0).top >= above.getBottom() && drawn.get(0).bottom <= below.getTop());
    }

    @Test
    public void tappingATrackPlaysItAndTheSeekBarSeeks() throws Exception {
        // Row 1 is Track 1, the downloadable file.
        row(screen, 1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(TRACK1, audio.getCurrentItem().uri);
        assertPlaying(screen, true);
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("1:02:03", text(screen, R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // setProgress only moves the bar, so the listener is called directly with fromUser true,
        // as a drag would call it; 30000 ms is 30 s, shown as "0:30".
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertPlaying(screen, false);
        // the time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time view flips every 500 ms: hidden after the first half second and
        // visible again after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // and shows again when playing goes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.findViewById(R.id.play).performClick();
        run();
        assertPlaying(screen, true);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void prevAndNextMove() throws Exception {
        // next both moves to Track 1 and starts it playing.
        screen.findViewById(R.id.next).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(TRACK1, audio.getCurrentItem().uri);
        assertEquals("Track 1", text(screen, R.id.track_title));
        // Two presses from Track 1 go past Tone A and wrap round to Radio at index 2; a single run
        // afterwards handles both.
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Radio", text(screen, R.id.track_title));
        assertEquals(2, playlist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenusShowTheModes() throws Exception {
        // The indicator toggles the mode at once, with no service start, so no run is needed
        // before the assertions.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertTrue(checked(R.id.shuffle_mode_on));

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // One tap on the repeat indicator sets repeat of the current track, changes the icon and
        // reaches the audio service.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // Choosing a mode from the options menu updates the indicator icon too.
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(R.id.repeat_mode_all));
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    @Test
    public void stopStopsAndGoToCurrentTrackAnswers() throws Exception {
        // Plays Tone A so that stop has a track to stop.
        row(screen, 0).performClick();
        run();
        select(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertPlaying(screen, false);
        // Stopping resets the shown time to "0:00".
        assertEquals("0:00", text(screen, R.id.time_current));

        // After a stop there is no current track to scroll to, so a toast answers instead.
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerMeanwhile() throws Exception {
        Playlist before = playlist();
        select(R.id.refresh);
        // While the refresh work is pending, the menu item carries an action view, which is the
        // spinner; run completes the work and removes it.
        assertNotNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));
        run();
        assertNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));
        // A new Playlist object, not the old one refilled, shows that a fresh expansion took
        // place.
        assertFalse(before == playlist());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio76545_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        // The server reports "Song X" as the stream's current title.
        server.setTitle("Song X");
        choose(2, R.string.audio_context_menu_track_info);
        // choose does not call run for track info, so the progress dialog is still showing until
        // the lookup has run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The title view holds the row title, a blank line and the stream's current title.
        assertEquals("Radio\n\nSong X", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // status is passed as the message, so a failing check prints the full status text.
        assertTrue(status, status.startsWith("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        assertEquals("The streams of a remote playlist", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // With the server down, the status request for the stream fails and the dialog shows the
        // title alone.
        server.stop();
        choose(2, R.string.audio_context_menu_track_info);
        run();
        assertEquals("Radio", text(closeInfo(screen), R.id.title_text));
        // A server is up again and reports a title, yet the second dialog still hides the status,
        // so the earlier failure is remembered rather than retried.
        server = StubServer.start(StubServer.DEFAULT_PORT, tmp.newFolder(), 128);
        server.setTitle("Song X");
        choose(2, R.string.audio_context_menu_track_info);
        run();
        View info = closeInfo(screen);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsOrWhenMissingItsTitleAndDescription() throws Exception {
        // Tags are added for tone_a.wav; the shown title stays the row's "Tone A", while artist,
        // album and year come from the tags.
        addAssetTags(app, "tone_a.wav", "Tag title", "Artist", "Album", "2001");
        choose(0, R.string.audio_context_menu_track_info);
        run();
        View info = closeInfo(screen);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A short tone at 440 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Pointing the playlist at a folder named "missing" leaves no tags to read, so the dialog
        // falls back to the row's title and description.
        playlist().folder = "missing";
        choose(0, R.string.audio_context_menu_track_info);
        run();
        info = closeInfo(screen);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone at 440 Hz", text(info, R.id.description_text));
    }

    @Test
    public void ringtoneAsksForThePermissionsAndStartsTheService() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying WRITE_SETTINGS through app ops makes the screen send the user to the system
        // settings page first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        closeInfo(screen);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the op allowed, the screen then asks for
        // WRITE_EXTERNAL_STORAGE and still starts nothing.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(started.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; run then records the ringtone
        // service start in started.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        run();
        assertRingtoneService(started, "Tone A", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundWithThePermissionsStartTheService() throws Exception {
        // With the permission already granted and settings writable, each choice starts the
        // service with no prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertRingtoneService(started, "Track 1", RingtoneManager.TYPE_ALARM);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertRingtoneService(started, "Tone A", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void liveStreamAndMissingStorageGiveTheirToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream is refused with a toast, before any storage or permission step is reached.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, even an asset is refused, and started stays empty throughout.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        choose(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", then the row title, then the URL.
        assertEquals("Listening to Track 1 " + TRACK1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadShowsTheCachedStateAndDeleteRemovesIt() throws Exception {
        // The state icon is hidden while nothing is cached.
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // With runDownloads true, run executes the FileDownloader inline, fetching the 20000 bytes
        // from the server.
        choose(1, R.string.audio_context_menu_download);
        assertTrue(cache.hasCachedFile(TRACK1));
        File file = new File(cache.getFilePath(TRACK1));
        assertEquals(20000, file.length());
        assertRowIcon(screen, 1, R.drawable.ic_offline_pin_black_24dp);

        // Deleting the download removes the file and the cache entry, and hides the row's state
        // icon again.
        choose(1, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(TRACK1));
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aCachedFileRemovedBehindTheAppsBackIsUnpinnedWhenTheScreenComesBack() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        // Removes the cached file without telling the app.
        assertTrue(new File(cache.getFilePath(TRACK1)).delete());
        // A stop and a restart bring the screen back, and on return it finds the file gone and
        // drops the entry.
        controller.pause().stop();
        run();
        controller.restart().resume();
        run();
        assertFalse(cache.hasCachedFile(TRACK1));
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        // The file is downloaded and then played; the row icon shows the playing state.
        choose(1, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.hasCachedFile(TRACK1));
        assertTrue(audio.isPlaying());
        assertEquals(TRACK1, audio.getCurrentItem().uri);
        assertRowIcon(screen, 1, R.drawable.ic_play_arrow_black_24dp);
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        // The download is recorded but never run, so the item stays QUEUED.
        runDownloads = false;
        choose(1, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getItem(TRACK1).state);
        choose(1, R.string.audio_context_menu_cancel_download);
        // started.get(1) is the cancel intent, because the download intent recorded first is at
        // index 0.
        assertEquals(P + "FileDownloader.action.CANCEL", started.get(1).getAction());
        assertFalse(cache.hasCachedFile(TRACK1));
    }

    @Test
    public void playFromStartRewindsTheCurrentTrack() throws Exception {
        row(screen, 1).performClick();
        run();
        // Moves to 30 s, so that rewinding shows a change both in the player and in the cache
        // item's stored position.
        audio.seekTo(30000);
        choose(1, R.string.audio_context_menu_play_from_start);
        assertEquals(0, audio.getCurrentPosition() / 1000);
        assertEquals(0, cache.getItem(TRACK1).position);
    }

    @Test
    public void contextMenuAddsThePlayerAndCacheItemsThatApply() throws Exception {
        // A remote file gets every item that applies, cache items included.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Play", "Download and play", "Download", "Cancel download", "Play from start",
                "Delete download"), menuTitles(1));
        // no cache items for a live stream; pause and stop only on the playing track
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Play"), menuTitles(2));
        // Starting the stream from its menu makes its row the playing one.
        choose(2, R.string.audio_context_menu_play);
        assertTrue(audio.isPlaying());
        assertEquals("Radio", text(screen, R.id.track_title));
        assertTrue(menuTitles(2).containsAll(Arrays.asList("Pause", "Stop")));
        // Pause and Stop appear only on the playing row, never on another row.
        assertFalse(menuTitles(0).contains("Pause"));

        // Once paused, Pause leaves the menu and the row shows the pause icon.
        choose(2, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        assertRowIcon(screen, 2, R.drawable.ic_pause_black_24dp);
        assertFalse(menuTitles(2).contains("Pause"));
        choose(2, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    // --- helpers ---

    /** Starts the screen from the launcher, bound to running audio and cache services. */
    private void open() throws Exception {
        // The services exist before the screen, and their binders are registered under the
        // screen's bind intents, so its bindService calls connect to these very instances.
        audio = start(AudioService.class);
        cache = start(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.list);
        // Finds the screen's position in the launcher list by its class name and checks the label
        // shown at that position.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("Audio76545");
        assertEquals("Playlist 76545", screens.getAdapter().getItem(position));
        // The click starts the screen's intent, which is then used to build the screen, so it
        // starts just as it would from the launcher.
        screens.performItemClick(null, position, 0);
        controller = Robolectric.buildActivity(Audio76545.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs what the screen started while it was created and bound.
        run();
    }

    /**
     * Runs what the screen started, as the device would: the services (an IntentService's
     * onHandleIntent on a new instance), the broadcasts and posted work; keeps the intents of the
     * other services in started. (Robolectric lists the bound services among the started ones.)
     */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // Idles first, so that posted work gets to start its services before the loop drains them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Robolectric lists the bind intents among the started services; they are skipped so
            // the bound services are not started a second time.
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache))
                continue;
            // The audio and cache services are already running and bound, so their existing
            // instances take the intent with flags 0 and start id 1.
            if (type == AudioService.class)
                audio.onStartCommand(intent, 0, 1);
            else if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else if (type == SetRingtoneService.class || (type == FileDownloader.class && !runDownloads))
                started.add(intent);
            else {
                // Any other service is treated as an IntentService: a new instance is created and
                // its protected onHandleIntent is called through reflection, which finds the
                // method only if the class declares it itself.
                Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Idling after each intent lets the results be posted and any further services be
            // started, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends Service> T start(Class<T> type) {
        // The controller is kept so that tearDown can destroy the service.
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        // Uses the service's playlist once it has one, and otherwise the manager's current
        // playlist.
        return audio.getPlaylist() != null ? audio.getPlaylist() : Audio76545_PlaylistManager.getCurrentPlaylist();
    }

    /** The item of the options menu, which lives in the toolbar. */
    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Whether the item is checked when the options menu is shown again. */
    private boolean checked(int id) {
        // Rebuilding the menu makes the screen set the check states again from the current modes
        // before the item is read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return menuItem(id).isChecked();
    }

    private void select(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idles so that the work posted by the menu action is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

        /** Long-presses the row: the context menu it shows, as a list dialog. */
    private ListView contextMenu(int position) {
        // The long-press must be handled, and the context menu is then the latest dialog.
        assertTrue(row(screen, position).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> menuTitles(int position) {
        ListView items = contextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        // Dismisses the menu, so the next long-press opens a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    /** Long-presses the row and taps the menu item with that title. */
    private void choose(int position, int title) throws Exception {
        ListView items = contextMenu(position);
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are compared with the resolved string, not the resource id.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                // track info is left at its progress dialog
                if (title != R.string.audio_context_menu_track_info)
                    run();
                // Returns after the first match; the failure below is reached only when no item
                // has the title.
                return;
            }
        }
        fail("no menu item " + screen.getString(title));
    }
}
