/*
 * Tests the background tasks that read track information and hand it to a listener on the main
 * looper: ShoutcastInfoTask against a StubServer stream or a bare HTTP host, and AssetInfoTask and
 * FileInfoTask against tags set through Robolectric's metadata retriever. Every listener call is
 * appended to delivered, and finish waits for the task and then runs its delivery. tearDown stops
 * whichever server a test started.
 */
package com.mivorio.dev442089.app508799;

import static com.mivorio.dev442089.app508799.ScreenTests.TAG_KEYS;
import static com.mivorio.dev442089.app508799.ScreenTests.addAssetTags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * In the order assertTags compares: title, artist, album, year, genre.
     */
    private static final String[] TAGS = {"Tone A", "Mivorio", "Tones", "2017", "Test"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private HttpServer web;
    /**
     * Listener calls in order: LoadResult or TrackInfo objects, nulls, and "error uri code"
     * strings.
     */
    private final List<Object> delivered = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        if (web != null)
            web.stop(0);
    }

    /** Keeps each onError call as "error uri code", each onLoaded result as it is. */
    private ShoutcastInfoTask.LoadListener loadListener() {
        return new ShoutcastInfoTask.LoadListener() {
            @Override
            public void onLoaded(LoadResult result) {
                delivered.add(result);
            }

            @Override
            public void onError(String uri, int errorCode) {
                delivered.add("error " + uri + " " + errorCode);
            }
        };
    }

    private TrackInfoListener infoListener() {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                delivered.add(trackInfo);
            }
        };
    }

    /** Waits for the background work, then lets the main looper deliver the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 20 s; an exception in the background work comes back here as an
        // ExecutionException.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so nothing is delivered until this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTags(TrackInfo info) {
        assertEquals(Arrays.asList(TAGS), Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
    }

    private static HttpURLConnection listen(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Reading one byte means the server's stream handler has run and counted this listener;
        // the connection stays open.
        InputStream in = connection.getInputStream();
        in.read();
        return connection;
    }

    @Test
    public void shoutcastTaskDeliversWhatTheStatusPageShowsNow() throws Exception {
        server = StubServer.start(0, folder.getRoot(), 128);
        server.setTitle("Artist - Song, live");
        // Two open listeners from the same address: current and peak become 2, while unique stays
        // 1.
        HttpURLConnection first = listen(server.url("/stream"));
        HttpURLConnection second = listen(server.url("/stream"));
        try {
            ShoutcastInfoTask task = new ShoutcastInfoTask(loadListener());
            task.execute(server.url("/stream"));
            finish(task);
        } finally {
            first.disconnect();
            second.disconnect();
        }

        assertEquals(1, delivered.size());
        LoadResult result = (LoadResult) delivered.get(0);
        // The status page reads "2,1,2,32,1,128,Artist - Song, live", and each number lands in its
        // own field.
        assertEquals(Arrays.asList(2, 1, 2, StubServer.MAX_LISTENERS, 1, 128),
                Arrays.asList(result.currentListeners, result.status, result.peakListeners, result.maxListeners,
                        result.uniqueListeners, result.bitrate));
        // The title is the last field, so its comma stays part of the song title.
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void shoutcastFailuresGiveTheirErrorCodeThenNull() throws Exception {
        // Binding and then closing a socket gives a port with nothing listening, which leads to
        // ERROR_CONNECTION.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        // A plain web host: 404 until a 7.html page that is no status line is put there.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        web.createContext("/", exchange -> {
            // The request path is looked up as a file in the temporary folder; until 7.html is
            // written, any path gets a 404, which leads to ERROR_HTTP_STATUS.
            File page = new File(folder.getRoot(), exchange.getRequestURI().getPath());
            byte[] body = page.isFile() ? Files.readAllBytes(page.toPath()) : "Not Found".getBytes("UTF-8");
            exchange.sendResponseHeaders(page.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        String stream = "http://127.0.0.1:" + web.getAddress().getPort() + "/stream";

        Object[][] cases = {{unreachable, ShoutcastInfoTask.ERROR_CONNECTION}, {stream, ShoutcastInfoTask.ERROR_HTTP_STATUS},
                {stream, ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE}};
        for (Object[] c : cases) {
            // The page is written only on the last case, so the second case still sees the 404.
            if ((int) c[1] == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)
                Files.write(new File(folder.getRoot(), "7.html").toPath(), "<html><body>It works, yes</body></html>".getBytes("UTF-8"));
            delivered.clear();
            ShoutcastInfoTask task = new ShoutcastInfoTask(loadListener());
            task.execute((String) c[0]);
            finish(task);
            // Each failure gives onError and then onLoaded with null, in that order.
            assertEquals(Arrays.asList("error " + c[0] + " " + c[1], null), delivered);
        }
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        server = StubServer.start(0, folder.getRoot(), 128);
        ShoutcastInfoTask task = new ShoutcastInfoTask(loadListener());
        task.execute(server.url("/stream"));
        // The background work is done, but its result still waits on the main looper.
        task.get(20, TimeUnit.SECONDS);
        // the result waits on the main looper, as when the user cancels the progress dialog
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(delivered.isEmpty());
    }

    @Test
    public void assetTaskDeliversTheTagsOfAnAppAsset() throws Exception {
        String tone = null;
        for (String name : RuntimeEnvironment.getApplication().getAssets().list("")) {
            if (name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".ogg"))
                tone = name;
        }
        // Tags the chosen asset with TAGS through ScreenTests' helper; the asset is opened only
        // afterwards.
        addAssetTags(RuntimeEnvironment.getApplication(), tone, TAGS);
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(tone);

        AssetInfoTask task = new AssetInfoTask(infoListener());
        task.execute(descriptor);
        finish(task);

        assertEquals(1, delivered.size());
        assertTags((TrackInfo) delivered.get(0));
    }

    @Test
    public void fileTaskDeliversTagsOrNullForAnUnreadableFile() throws Exception {
        String path = folder.newFile("tone.mp3").getAbsolutePath();
        for (int i = 0; i < TAG_KEYS.length; i++) {
            // TAG_KEYS[i] is paired with TAGS[i], so the keys must run title, artist, album, year,
            // genre for assertTags to match.
            ShadowMediaMetadataRetriever.addMetadata(path, TAG_KEYS[i], TAGS[i]);
        }
        String missing = new File(folder.getRoot(), "missing.mp3").getAbsolutePath();
        // what the device's retriever does with a path it can't open
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException(missing + " does not exist"));

        FileInfoTask tags = new FileInfoTask(infoListener());
        tags.execute(path);
        finish(tags);
        FileInfoTask unreadable = new FileInfoTask(infoListener());
        unreadable.execute(missing);
        finish(unreadable);

        assertEquals(2, delivered.size());
        assertTags((TrackInfo) delivered.get(0));
        // An unreadable path gives a null TrackInfo rather than an error call.
        assertNull(delivered.get(1));
    }
}
