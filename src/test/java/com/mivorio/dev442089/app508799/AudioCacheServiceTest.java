/*
 * Tests the download cache through a created (not bound) AudioCacheService, with a local
 * StubServer serving a random 100000-byte song and an HTML page from a temporary folder. Before
 * each test, setUp writes a per-screen map file holding one pinned entry, then has the service
 * take "audio_cache.dat" as its current file and merge that screen file into it. Robolectric runs
 * no started service by itself, so runStartedServices plays the system's part: it takes each
 * started intent in turn, runs the matching service's onHandleIntent on a fresh instance, and
 * keeps any other intent in otherStarts. A LocalBroadcastManager receiver records the cache and
 * downloader broadcasts, which the tests count by action.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev442089.app508799.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The download cache through its services, driven the way the screens drive it: the screen's
 * calls on the bound AudioCacheService, and every service it starts run in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name is this package prefix plus a short name, both in the receiver's
     * filter and in count.
     */
    private static final String P = "com.mivorio.dev442089.app508799.";
    /**
     * This uri is never served. It only exists in the screen map written in setUp, so finding it
     * in the service shows the merge happened.
     */
    private static final String OLD_ITEM = "http://127.0.0.1/files/old.mp3";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcasts caught by recorder, in arrival order. refusedUrisGiveAnErrorAndCacheNothing
     * clears the list and reads its first element.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents that runStartedServices has no branch for. The autoPlay "PLAY" intent
     * targets AudioCacheService, which has no branch, so it lands here and shows that playback was
     * asked for.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Filled from Random(1), so the content is the same on every run and the downloaded file can
     * be compared byte for byte.
     */
    private final byte[] song = new byte[100000];
    private StubServer server;
    /**
     * Holds every AudioCacheService controller, including one a test replaces, so tearDown can
     * destroy each of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private AudioCacheService service;
    private PendingIntent autoPlay;

    @Before
    public void setUp() throws IOException {
        // Downloads depend on mounted storage. nothingIsDownloadedWithoutMountedStorage switches
        // it off to show this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bytes are written to song.mp3 below, so the server serves exactly what the tests
        // compare against.
        new Random(1).nextBytes(song);
        Files.write(temp.newFile("song.mp3").toPath(), song);
        Files.write(temp.newFile("page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // The tests build every uri with server.url, so none of them depends on the port the
        // server ends up on.
        server = StubServer.start(0, temp.getRoot(), 20000);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // An IntentFilter only matches an intent whose categories it lists all of. Broadcasts that
        // carry the default category would go unrecorded without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Handed to queueDownload. When the download finishes, sending it starts AudioCacheService
        // with action "PLAY".
        autoPlay = PendingIntent.getService(app, 0, new Intent("PLAY", null, app, AudioCacheService.class), 0);

        // A per-screen map an earlier run left behind
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Gives the entry a file name and sets its flag. The merge test later reads both back
        // through the service.
        screenMap.setItemName(OLD_ITEM, "old.mp3");
        screenMap.setItemFlag(OLD_ITEM, true);
        // The file name loadAndMerge is given below. The map is written with the same writeTo
        // format that the loader reads.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio76545_cache.dat", Context.MODE_PRIVATE))) {
            screenMap.writeTo(out);
        }

        // As Audio76545's cache connection does
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        service = services.get(0).get();
        // The current file is set before the merge, so the screen map is merged into
        // "audio_cache.dat".
        service.setCurrentFile("audio_cache.dat");
        service.loadAndMerge("Audio76545_cache.dat");
        // This runs the loader the merge started. Each test therefore begins with OLD_ITEM merged
        // and exactly one LOADED broadcast recorded.
        runStartedServices();
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager outlives the test: nothing of this test may stay registered
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop();
        // The cache maps are held statically across service instances. Without clearing them, the
        // next test would start from this test's maps.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio76545_cache.dat", null);
        AudioCacheService.putCacheMap("other.dat", null);
    }

    /** Runs the services started so far, and those they start, each once its turn comes. */
    private void runStartedServices() {
        // Work the service posted to the main looper runs first, because some starts and
        // broadcasts only happen inside it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call takes the next queued start. The loop also picks up services that the ones it
        // just ran have started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Calling onHandleIntent directly runs the IntentService's work on the test
                // thread, so it has finished before the next line.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                otherStarts.add(intent);
            }
            // The broadcasts and posted results of this service are delivered before the next
            // service runs, because that service may depend on them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls the condition for up to 20000 ms, idling the main looper before each check. This lets
     * work done on other threads (deletes, a downloader started with startCommand) post its
     * results, and the test fails with "timed out" otherwise.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Counts the recorded broadcasts with the prefixed action; for example,
     * count("AudioCache.broadcast.LOADED") is 1 right after setUp.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action))
                n++;
        }
        return n;
    }

    /**
     * Reads a saved map file straight from disk into a new map, leaving the service's static maps
     * out of it. This shows what was actually written.
     */
    private static AudioCacheMap readMap(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        AudioCacheLoader.readMap(file, map);
        return map;
    }

    private static void assertDownloaded(CacheItem item, String fileName) {
        assertTrue(item.pinned);
        assertEquals(fileName, item.fileName);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
    }

    @Test
    public void downloadKeepsTheFileSavesTheMapAndPlays() throws IOException {
        String uri = server.url("/files/song.mp3");
        assertTrue(service.queueDownload(uri, false, true, autoPlay));
        runStartedServices();

        File file = new File(CacheSettings.getCacheDirectory(), "song.mp3");
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertDownloaded(service.getItem(uri), "song.mp3");
        // One progress broadcast and one completion are expected for the 100000-byte file.
        assertEquals(1, count("FileDownloader.broadcast.PROGRESS"));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        // The only intent not run as a known service is the single PLAY start from autoPlay, so
        // playback is asked for exactly once.
        assertEquals(1, otherStarts.size());
        assertEquals("PLAY", otherStarts.get(0).getAction());

        // The saved map loads back as the current one
        AudioCacheMap saved = AudioCacheService.getCacheMap("audio_cache.dat");
        // A LOAD_CACHE start reads "audio_cache.dat" back from disk into a new map object, as
        // assertNotSame checks.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 2);
        runStartedServices();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotSame(saved, loaded);
        assertDownloaded(loaded.getItem(uri), "song.mp3");
        // The reloaded map still holds the merged entry, so the saved file contained both the
        // download and the merged item.
        assertTrue(loaded.hasCachedFile(OLD_ITEM));
        assertDownloaded(service.getItem(uri), "song.mp3");
    }

    @Test
    public void aRequestForACachedFileShowsNoDownloadNotification() {
        String uri = server.url("/files/song.mp3");
        service.downloadFile(uri);
        runStartedServices();
        // A second DOWNLOAD start for a uri that is already cached must start no downloader and
        // show no foreground notification.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theScreenMapIsMergedIntoTheSharedOneAndDeleted() throws InterruptedException {
        assertTrue(service.hasCachedFile(OLD_ITEM));
        assertEquals("old.mp3", service.getItemName(OLD_ITEM));
        // After the merge the screen map is dropped from the static maps. Its file is deleted off
        // the main thread, hence the await below.
        assertNull(AudioCacheService.getCacheMap("Audio76545_cache.dat"));
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        await(() -> !app.getFileStreamPath("Audio76545_cache.dat").exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheItem() throws InterruptedException {
        String uri = server.url("/files/song.mp3");
        service.downloadFile(uri);
        runStartedServices();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        assertTrue(service.removeCachedFile(uri));
        // The delete is reported from another thread, so the test waits for the broadcast before
        // checking the file.
        await(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(uri));
    }

    @Test
    public void cancellingARunningDownloadStopsItAndLeavesNoFile() throws InterruptedException {
        String uri = server.url("/stream");
        service.downloadFile(uri);
        Intent download = shadowOf(app).getNextStartedService();
        File file = new File(service.getFilePath(uri));
        File part = new File(file.getPath() + ".part");
        // Started as the system starts it: the download runs on the service's own thread
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // The test waits until the .part file exists and the server counts one listener, so the
        // cancel reaches a download that is running.
        await(() -> part.exists() && server.getCurrentListeners() == 1);

        service.cancelDownload(uri);
        // The system would deliver the cancel intent to the downloader that is already running, as
        // a second start. That instance must then stop itself.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();

        // Cancelling is confirmed by the CANCELLED broadcast and by the server's listener count
        // dropping to zero. Only after both do the files get checked.
        await(() -> count("FileDownloader.broadcast.CANCELLED") == 1 && server.getCurrentListeners() == 0);
        assertFalse(part.exists());
        assertFalse(file.exists());
        assertEquals(CacheItemState.CANCELLED, service.getItem(uri).state);
    }

    @Test
    public void aCancelWithNothingRunningIsNotTakenForADownload() throws InterruptedException {
        String uri = server.url("/files/song.mp3");
        service.downloadFile(uri);
        // The download intent is taken off the queue and never run, so the downloader below sees
        // only the cancel.
        shadowOf(app).getNextStartedService();
        broadcasts.clear();
        service.cancelDownload(uri);
        // The cancel intent is given to a new downloader instance with nothing running. It must
        // stop itself without treating the cancel as a download and reporting an error.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        runStartedServices();
        assertEquals(0, count("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void refusedUrisGiveAnErrorAndCacheNothing() {
        // One path has no file behind it, and the other serves an HTML page. Each must end in an
        // ERROR state with neither the file nor its .part left behind.
        for (String path : new String[] {"/files/missing.mp3", "/files/page.html"}) {
            String uri = server.url(path);
            broadcasts.clear();
            assertTrue(service.downloadFile(uri));
            runStartedServices();

            assertEquals(1, count("AudioCache.broadcast.ERROR"));
            // The list is cleared each round, so the first broadcast recorded here must be the
            // error, and its message names the refused path.
            assertTrue(broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
            assertEquals(CacheItemState.ERROR, service.getItem(uri).state);
            assertFalse(service.hasCachedFile(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void nothingIsDownloadedWithoutMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String uri = server.url("/files/song.mp3");
        assertFalse(service.downloadFile(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // With storage unmounted no item is created at all, not even one in an ERROR state.
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void aDownloadEndingAfterItsServiceWentAwayIsRecordedInItsMap() throws IOException {
        String uri = server.url("/files/song.mp3");
        service.queueDownload(uri, false, true, autoPlay);
        // The screen unbinds; a new instance, started by some intent, gets the downloader's result
        services.remove(0).destroy();
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        runStartedServices();

        assertDownloaded(readMap(app.getFileStreamPath("audio_cache.dat")).getItem(uri), "song.mp3");
        assertTrue(new File(CacheSettings.getCacheDirectory(), "song.mp3").exists());
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        assertEquals("PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void aDownloadForAnEarlierCurrentFileThatTheNewOneListsPlaysOnce() throws IOException {
        String uri = server.url("/files/song.mp3");
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setItemState(uri, CacheItemState.READY);
        // A second map that already lists the uri as READY is published under "other.dat" before
        // the current file switches to it.
        AudioCacheService.putCacheMap("other.dat", other);
        service.queueDownload(uri, false, true, autoPlay);
        // The current file changes while the download is still queued. The result is still saved
        // in "audio_cache.dat", the file current at queue time, with one DOWNLOADED broadcast and
        // one PLAY start.
        service.setCurrentFile("other.dat");
        runStartedServices();

        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(1, otherStarts.size());
        assertDownloaded(readMap(app.getFileStreamPath("audio_cache.dat")).getItem(uri), "song.mp3");
    }
}
