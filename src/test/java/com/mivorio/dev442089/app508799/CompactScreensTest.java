/*
 * Opens each of five launcher screens, one per parameter row, against one AudioService instance
 * whose binder the shadow application returns for bindService. open starts the service, taps the
 * screen's launcher entry and builds the activity from the intent that tap started. run drains the
 * main looper and hands each started service intent to its target: AudioService intents go to
 * onStartCommand, any other service is built and its onHandleIntent called by reflection,
 * repeating until none remain. Tests work the rows, buttons, seek bar and long-press menu, then
 * read the track info dialog's visible fields. Every source lasts 60 s and async task work runs at
 * once.
 */
package com.mivorio.dev442089.app508799;

import static com.mivorio.dev442089.app508799.ScreenTests.addAssetTags;
import static com.mivorio.dev442089.app508799.ScreenTests.row;
import static com.mivorio.dev442089.app508799.ScreenTests.text;
import static com.mivorio.dev442089.app508799.ScreenTests.assertPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The five compact screens (Audio76547, 76549, 76550, 76555, 76556), each started from the
 * launcher with its own playlist: two asset tones and the stand-in server's live stream. They
 * differ only in what their track info dialog shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CompactScreensTest {

    private static final String P = "com.mivorio.dev442089.app508799.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // screen, and whether track info shows the tag title, the year, the genre, the uri as description
        return Arrays.asList(new Object[][]{
                {"Audio76547", true, false, false, false},
                {"Audio76549", true, false, false, false},
                {"Audio76550", false, true, false, true},
                {"Audio76555", false, true, false, false},
                {"Audio76556", false, false, true, true}});
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final boolean tagTitle;
    private final boolean year;
    private final boolean genre;
    private final boolean uriDescription;
    /**
     * Read from the screen's own string arrays, found by name from the screen name.
     */
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    /**
     * Started only by the track info test; tearDown stops it only when set.
     */
    private StubServer server;
    private ServiceController<AudioService> audioController;
    private AudioService audio;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public CompactScreensTest(String name, boolean tagTitle, boolean year, boolean genre, boolean uriDescription) {
        this.name = name;
        this.tagTitle = tagTitle;
        this.year = year;
        this.genre = genre;
        this.uriDescription = uriDescription;
    }

    @Before
    public void setUp() throws Exception {
        files = array("files");
        titles = array("titles");
        descriptions = array("descriptions");
        // Maps descriptors to "fd@" plus offset, giving assets data sources the shadow player can
        // match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Every source reports 60000 ms, so the total time reads 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs async task work on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
    }

    /** Stops the screen and the service, so no receiver of theirs outlives the test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audioController.destroy();
        if (server != null)
            server.stop();
    }

    // --- the jobs ---

    @Test
    public void listShowsItsPlaylistBuiltOrExpandedAndLoadedByItsManager() throws Exception {
        // Before any load, the list holds the three tracks from the screen's arrays.
        assertEquals(3, list().getAdapter().getItemCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
        assertEquals(descriptions[2], text(row(screen, 2), R.id.row_description));

        // no saved list: the screen has the manager expand its arrays and save them
        load();
        assertEquals(P + name, new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath(name + "_playlist.json").toPath()), "UTF-8")).getString("id"));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(titles[1], text(row(screen, 1), R.id.row_title));

        // a saved list: the screen shows the one the manager loads
        saveOneTrackList();
        load();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Missing tone", text(row(screen, 0), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        row(screen, 1).performClick();
        // The row tap starts a play command that run delivers to the service.
        run();
        assertTrue(audio.isPlaying());
        assertEquals(files[1], audio.getCurrentItem().uri);
        assertPlaying(screen, true);
        assertEquals(titles[1], text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
    }

    @Test
    public void playPausePrevNextTheSeekBarAndTheRowItemsWork() throws Exception {
        // play starts the list's current track
        click(R.id.play);
        assertEquals(files[0], audio.getCurrentItem().uri);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertPlaying(screen, false);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertPlaying(screen, true);
        // Two nexts from 0 reach 2; prev returns to 1.
        click(R.id.next);
        click(R.id.next);
        assertEquals(files[2], audio.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(files[1], audio.getCurrentItem().uri);
        assertEquals(titles[1], text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 30000 ms; the position is checked
        // to within a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, audio.getCurrentPosition(), 1000);
        assertEquals("0:30", text(screen, R.id.time_current));
        assertEquals(30000, seekBar.getProgress());

        // Row menu items act on that row: play switches to it, and pause and stop act on the
        // service; after stop the title shows the no_track string.
        choose(2, R.string.audio_context_menu_play);
        assertEquals(files[2], audio.getCurrentItem().uri);
        choose(2, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(2, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheTagsOrTheItemAlone() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT, tmp.newFolder(), 128);
        // The server reports this stream title; track info on the stream row first shows a
        // progress dialog, and run completes the lookup.
        server.setTitle("Night Song");
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run();
        List<String> shown = infoTexts();
        assertEquals(3, shown.size());
        // For the stream the dialog shows the item title with the stream title below, the online
        // status, then the uri or the description.
        assertEquals(titles[2] + "\n\nNight Song", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).startsWith("Stream is online\n"));
        assertEquals(uriDescription ? files[2] : descriptions[2], shown.get(2));

        // an asset's tags, as the device's retriever reads them
        addAssetTags(app, files[0], "Tag title", "Artist", "Album", "2001", "Jazz");
        choose(0, R.string.audio_context_menu_track_info);
        run();
        List<String> expected = new ArrayList<>(Arrays.asList(titles[0] + (tagTitle ? "\n\nTag title" : ""), "Artist", "Album"));
        if (year)
            expected.add("2001");
        if (genre)
            expected.add("Jazz");
        expected.add(uriDescription ? files[0] : descriptions[0]);
        assertEquals(expected, infoTexts());

        // the list is reloaded while the stream's menu is open: its item is gone, and the new
        // list's asset can't be opened
        ListView staleMenu = contextMenu(2);
        saveOneTrackList();
        load();
        pick(staleMenu, R.string.audio_context_menu_track_info);
        run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        choose(0, R.string.audio_context_menu_track_info);
        run();
        // The new list's only asset is not in the assets, so only the item's title and its
        // description or uri show.
        assertEquals(Arrays.asList("Missing tone", uriDescription ? "missing.wav" : "Not in the assets"), infoTexts());
    }

    // --- helpers ---

    private String[] array(String kind) {
        // Looks up the array resource named from the screen name, "_track_" and the kind.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    /** Starts the screen from the launcher, bound to a running audio service. */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        // Built without a bind intent; its binder is registered so the screen's bindService
        // connects to this same instance.
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.list);
        // The launcher lists screens in the order of activity_000_classes, and each entry's label
        // must be that screen's title string.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())),
                screens.getAdapter().getItem(position));
        screens.performItemClick(null, position, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screen = controller.get();
        run();
    }

    /** Runs what the screen started as the device would: the services, broadcasts and posted work. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops because handling one intent may start more, such as a load that leads to a play.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // AudioService intents go to the one running instance rather than a new service.
                audio.onStartCommand(intent, 0, 1);
            } else {
                Service manager = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                // Any other service is built fresh and its protected onHandleIntent invoked by
                // reflection on this thread.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Has the screen's playlist manager load its playlist file, as a LOAD from elsewhere does. */
    private void load() throws Exception {
        Intent intent = new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, Class.forName(P + name + "_PlaylistManager"));
        app.startService(intent.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        run();
    }

    private void saveOneTrackList() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(P + name, "").addTracks(new String[]{"missing.wav"},
                new String[]{"Missing tone"}, new String[]{"Not in the assets"}, new String[]{"asset"}).build();
        new Playlist.PlaylistFile(playlist).save(app, name + "_playlist.json");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** Long-presses the row: the context menu it shows, as a list dialog. */
    private ListView contextMenu(int position) {
        // The long click must report handled; the menu then is the latest dialog.
        assertTrue(row(screen, position).performLongClick());
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void pick(ListView items, int title) {
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by title against the string resource.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(app.getString(title))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + app.getString(title));
    }

    /** Long-presses the row and taps the menu item with that title. */
    private void choose(int position, int title) throws Exception {
        pick(contextMenu(position), title);
        // Track info is not run here, so the caller can see the progress dialog before the lookup
        // completes.
        if (title != R.string.audio_context_menu_track_info)
            run();
    }

    /**
     * The texts the track info dialog shows, top to bottom; then closes it. Robolectric prepares a
     * managed dialog only when it creates it (a device does on every show), so it is removed too.
     */
    private List<String> infoTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        // Fields in display order; only visible ones count, so a hidden year or genre drops out.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.genre_text,
                R.id.shoutcast_text, R.id.description_text}) {
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                shown.add(text(dialog.getWindow().getDecorView(), id));
        }
        dialog.dismiss();
        screen.removeDialog(2);
        return shown;
    }
}
