/*
 * Runs one table of cases against each playlist manager service, using the intents and extras the
 * screens send. Each parameter row supplies the service class and method references for its status
 * reader and its static playlist getter and setter, because those names differ from manager to
 * manager. Before each case, a local receiver is registered for that screen's five broadcasts and
 * the static playlist is cleared. Jobs are run by calling onHandleIntent directly on the test
 * thread, then idling the main looper so that queued local broadcasts reach the received list.
 * Assertions then read the last broadcast, the stored status, the saved file and the static
 * playlist.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import stubserver.StubServer;

/**
 * The ten playlist managers' jobs, driven with the intents and extras the screens send: each
 * manager runs the same table of cases under its own names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Package name with a trailing dot; it begins every action, extra and playlist id built below.
     */
    private static final String P = "com.mivorio.dev442089.app508799.";
    /**
     * Extra names share one PlaylistManager namespace for all managers, while actions and
     * broadcast names carry the per-screen prefix.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, used as the max age for loads.
     */
    private static final long DAY = 86400000L;

    /**
     * The name pattern labels each run with its screen, so row "45" shows as Audio76545.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio765{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                row("45", Audio76545_PlaylistManager.class, Audio76545_PlaylistManager::getStatus,
                        Audio76545_PlaylistManager::getCurrentPlaylist, Audio76545_PlaylistManager::setCurrentPlaylist),
                row("47", Audio76547_PlaylistManager.class, Audio76547_PlaylistManager::getStatus,
                        Audio76547_PlaylistManager::getPlaylist, Audio76547_PlaylistManager::setPlaylist),
                row("49", Audio76549_PlaylistManager.class, Audio76549_PlaylistManager::readStatus,
                        Audio76549_PlaylistManager::getCurrentPlaylist, Audio76549_PlaylistManager::setCurrentPlaylist),
                row("50", Audio76550_PlaylistManager.class, Audio76550_PlaylistManager::getStatus,
                        Audio76550_PlaylistManager::getCurrentPlaylist, Audio76550_PlaylistManager::setCurrentPlaylist),
                row("51", Audio76551_PlaylistManager.class, Audio76551_PlaylistManager::readStatus,
                        Audio76551_PlaylistManager::getLoadedPlaylist, Audio76551_PlaylistManager::setLoadedPlaylist),
                row("54", Audio76554_PlaylistManager.class, Audio76554_PlaylistManager::readStatus,
                        Audio76554_PlaylistManager::getCurrentPlaylist, Audio76554_PlaylistManager::setCurrentPlaylist),
                row("55", Audio76555_PlaylistManager.class, Audio76555_PlaylistManager::readStatus,
                        Audio76555_PlaylistManager::getLoadedPlaylist, Audio76555_PlaylistManager::setLoadedPlaylist),
                row("56", Audio76556_PlaylistManager.class, Audio76556_PlaylistManager::getStoredStatus,
                        Audio76556_PlaylistManager::getCurrentPlaylist, Audio76556_PlaylistManager::setCurrentPlaylist),
                row("57", Audio76557_PlaylistManager.class, Audio76557_PlaylistManager::readStatus,
                        Audio76557_PlaylistManager::getSharedPlaylist, Audio76557_PlaylistManager::setSharedPlaylist),
                row("58", Audio76558_PlaylistManager.class, Audio76558_PlaylistManager::getStatus,
                        Audio76558_PlaylistManager::getCurrentPlaylist, Audio76558_PlaylistManager::setCurrentPlaylist));
    }

    /**
     * The array order must match the constructor's parameter order, because the runner passes the
     * elements positionally.
     */
    private static Object[] row(String number, Class<? extends IntentService> manager, Function<ContextWrapper, PlaylistStatus> status,
                                Supplier<Playlist> getter, Consumer<Playlist> setter) {
        return new Object[]{number, manager, status, getter, setter};
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * For row "45" this is Audio76545, the prefix is the package plus
     * "Audio76545.PlaylistManager.", and the file is Audio76545_playlist.json.
     */
    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> getter;
    private final Consumer<Playlist> setter;
    private final String prefix;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every broadcast the receiver sees; run clears it first, so it holds only the
     * current job's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only cases with a remote playlist entry start a server; tearDown stops it so the port is
     * free for the next case.
     */
    private StubServer server;

    public PlaylistManagersTest(String number, Class<? extends IntentService> manager, Function<ContextWrapper, PlaylistStatus> status,
                                Supplier<Playlist> getter, Consumer<Playlist> setter) {
        this.screen = "Audio765" + number;
        this.manager = manager;
        this.status = status;
        this.getter = getter;
        this.setter = setter;
        this.prefix = P + screen + ".PlaylistManager.";
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why handle idles that looper
        // after each job.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The managers keep the playlist in static state, so clearing it stops one case's list
        // from reaching the next.
        setter.accept(null);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // Nothing has saved this screen's file in this case, so a load reports NOT_FOUND in both
        // the broadcast and the stored status.
        run(load(DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));
    }

    @Test
    public void expandSavesTheDataAndLoadReadsItBack() throws Exception {
        String[] files = array("files");
        // A server is needed only when a track is a remote list; the served m3u names the single
        // stream URL that the expected items use below.
        if (Playlist.isExpandable(app, arrayId("types"), arrayId("files"))) {
            File data = folder.newFolder();
            Files.write(new File(data, "radio.m3u").toPath(), "#EXTM3U\nhttp://127.0.0.1:8765/stream\n".getBytes("UTF-8"));
            server = StubServer.start(StubServer.DEFAULT_PORT, data, 128);
        }
        // EXPAND works on the playlist already set, which is the template holding only a name and
        // id.
        setter.accept(template());
        run(expand());
        // With SAVE_AFTER_EXPANDING set, EXPANDED is broadcast first and SAVED comes last, which
        // assertBroadcast reads.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertBroadcast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertTrue(app.getFileStreamPath(file).isFile());
        List<AudioItem> expected = new ArrayList<>();
        String[] titles = array("titles");
        String[] types = array("types");
        // Each remote-list entry is expected to be replaced by the one stream it lists, typed
        // STREAM; every other entry keeps its file and the type parsed from the resources.
        for (int i = 0; i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i], files[i]);
            boolean remoteList = type == AudioItem.TrackType.PLAYLIST;
            expected.add(new AudioItem(titles[i], "", remoteList ? "http://127.0.0.1:8765/stream" : files[i],
                    remoteList ? AudioItem.TrackType.STREAM : type, "", "", ""));
        }
        assertEquals(expected, items(getter.get()));
        assertEquals(P + screen, getter.get().id);

        // Clearing the in-memory list forces the load to read the file written by the expand.
        setter.accept(null);
        received.clear();
        run(load(DAY));
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(P + screen, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was saved moments ago, well within the one-day max age, so the load reports
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(expected, items(getter.get()));
        // The expected items carry empty descriptions, so the description from the resources is
        // checked on its own.
        assertEquals(array("descriptions")[0], getter.get().getItem(0).description);
    }

    @Test
    public void loadKeepsToTheMaxAge() throws Exception {
        Playlist saved = template();
        setter.accept(saved);
        // SAVE writes whatever playlist is currently set to the named file.
        run(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
        assertBroadcast("PLAYLIST_SAVED", null);

        // A timestamp two days old is older than the one-day max age, so the load must report
        // STALE.
        setTimestamp(System.currentTimeMillis() - 2 * DAY);
        run(load(DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals(PlaylistStatus.STALE, status.apply(app));
        // a time in the future is stale as well; max age 0 takes any age
        setTimestamp(System.currentTimeMillis() + DAY);
        run(load(DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // With max age 0 the same future-dated file is accepted.
        run(load(0));
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertTrue(getter.get().isSameAs(saved));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        // One service instance takes CANCEL through onStartCommand, as the system would deliver
        // it; LOAD and EXPAND then run on that same instance, so both see the cancel.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        controller.withIntent(new Intent(prefix + "action.CANCEL", null, app, manager)).startCommand(0, 1);
        handle(controller.get(), load(DAY));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        setter.accept(template());
        received.clear();
        // The cancel still applies to the second job, so EXPAND is the only broadcast sent, ERROR
        // with CANCELLED_EXPANDING, with no SAVED after it and no file written.
        handle(controller.get(), expand());
        Intent cancelled = received.get(0);
        assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void failuresAreReportedAsErrors() throws Exception {
        // An empty file name is reported as ERROR, whereas a file that cannot be read, below, is
        // reported as PLAYLIST_NOT_LOADED.
        run(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);
        // setUp left no playlist set, so there is no template to expand; the same gap makes the
        // SAVE below fail.
        run(expand());
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        run(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath(file).exists());
        // a file cut short, and one of another version, which is read without an exception
        for (String text : new String[]{"{\"version\":", "{\"version\":2}"}) {
            try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            run(load(DAY));
            assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
            assertNull(getter.get());
        }

        // a remote list the server does not have fails the expansion and keeps the template
        if (Playlist.isExpandable(app, arrayId("types"), arrayId("files"))) {
            // The server serves an empty folder, so the remote list named in the resources cannot
            // be fetched.
            server = StubServer.start(StubServer.DEFAULT_PORT, folder.newFolder(), 128);
            Playlist template = template();
            setter.accept(template);
            run(expand());
            assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));
            // assertSame requires the very template instance to remain, not a rebuilt copy.
            assertSame(template, getter.get());
        }
    }

    /** Handles the intent on the test thread as the started manager's worker would. */
    private void run(Intent intent) throws Exception {
        received.clear();
        // A fresh service is created for each job, so no state set on an earlier instance, such as
        // a cancel, carries over.
        handle(Robolectric.buildService(manager, intent).create().get(), intent);
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, and this test shares the managers' package, so invoking it
        // needs no setAccessible; getDeclaredMethod also requires each manager to declare the
        // method itself.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.invoke(service, intent);
        // Idling runs the broadcasts the job queued, so received is complete before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(long maxAge) {
        // The component is set explicitly, so the intent targets this row's manager, as the
        // screens' intents do.
        return new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The track data is passed as resource ids of four parallel arrays rather than as values,
        // and SAVE_AFTER_EXPANDING makes the job write the file after expanding.
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", arrayId("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The list the screen hands over before EXPAND: its name and id, no tracks yet. */
    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = screen + "/playlist";
        expander.id = P + screen;
        return expander.build();
    }

    /**
     * Arrays are named screen_track_kind, for example Audio76545_track_files; getIdentifier gives
     * 0 when none exists.
     */
    private int arrayId(String kind) {
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(arrayId(kind));
    }

    private static List<AudioItem> items(Playlist playlist) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            items.add(playlist.getItem(i));
        return items;
    }

    private void setTimestamp(long millis) throws Exception {
        // Only the timestamp key is rewritten, so every other field of the saved file stays as
        // SAVE wrote it.
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        Files.write(saved.toPath(), json.put("timestamp", millis).toString().getBytes("UTF-8"));
    }

    /** The last broadcast has this name and, unless null, carries this status. */
    private void assertBroadcast(String name, PlaylistStatus expected) {
        // Only the last broadcast is checked; an empty list throws IndexOutOfBoundsException here,
        // which fails the test.
        Intent last = received.get(received.size() - 1);
        assertEquals(prefix + "broadcast." + name, last.getAction());
        if (expected != null)
            assertEquals(expected.name(), last.getStringExtra(EXTRA + "STATUS"));
    }
}
