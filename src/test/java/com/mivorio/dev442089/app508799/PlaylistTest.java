/*
 * Tests the Playlist model and AudioItem that the screens, the audio service and the managers rely
 * on. The cases cover track navigation under each repeat and shuffle mode, a save and reopen
 * through PlaylistFile, and rejection of a file of another version. They also cover AudioItem
 * parceling, track type parsing and identity, and how PlaylistExpander handles remote lists, a
 * missing list and a cancel. Remote lists are served by a stub HTTP server on a free port in a
 * temporary folder, and tearDown stops it.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The playlist model's rules that the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Every field of track i is "tone_i.wav" with type asset, so size 2 gives tone_0.wav and
     * tone_1.wav and the description equals the file name.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Title");
        return expander.addTracks(files, files, files, types).build();
    }

    /** The indices next(source) visits from the current one, count steps. */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceSource source, int count) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            playlist.next(source);
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.getCurrentIndex());
        // Manual steps wrap from 2 back to 0 even with no repeat mode, and previous from 0 wraps
        // to 2.
        assertEquals(Arrays.asList(1, 2, 0), walk(playlist, Playlist.AdvanceSource.MANUAL, 3));
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // Automatic steps without repeat stop after the last track: from 0 they visit 1, 2 and
        // then -1.
        assertEquals(Arrays.asList(1, 2, -1), walk(playlist, Playlist.AdvanceSource.AUTOMATIC, 3));

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, automatic steps wrap: from 2 they visit 0, then 1.
        assertEquals(Arrays.asList(0, 1), walk(playlist, Playlist.AdvanceSource.AUTOMATIC, 2));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, automatic steps hold on 1, but a manual step still moves on to 2.
        assertEquals(Arrays.asList(1, 1), walk(playlist, Playlist.AdvanceSource.AUTOMATIC, 2));
        assertEquals(Arrays.asList(2), walk(playlist, Playlist.AdvanceSource.MANUAL, 1));
    }

    @Test
    public void shuffleMakesAPlayOrderStartingAtTheCurrentTrack() {
        Playlist playlist = playlist(6);
        Playlist unshuffled = playlist(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle is made with track 3 current, so six manual steps visit every index and come
        // back to 3 last.
        playlist.shuffle();
        List<Integer> order = walk(playlist, Playlist.AdvanceSource.MANUAL, 6);
        assertEquals(Integer.valueOf(3), order.get(5));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted(order));
        // previous follows the shuffled order backward, from 3 to the fifth visited index.
        playlist.previous();
        assertEquals(order.get(4), Integer.valueOf(playlist.getCurrentIndex()));
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(unshuffled));

        // back in sequence the shuffled order is not followed
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        // In SEQUENTIAL mode, manual steps from 3 give 4, 5, 0 regardless of the shuffle, and
        // hasSameOrder matches an unshuffled list again.
        assertEquals(Arrays.asList(4, 5, 0), walk(playlist, Playlist.AdvanceSource.MANUAL, 3));
        assertTrue(playlist.hasSameOrder(unshuffled));
    }

    private static List<Integer> sorted(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    @Test
    public void playlistFileRoundTripAndAnotherVersion() throws Exception {
        Playlist saved = playlist(2);
        saved.name = "Audio76545/playlist_0";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 1 is set so the reload can show that the current position survives the file.
        saved.setCurrentIndex(1);
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(saved);
        writer.save(app, "list.json");
        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.open(app, "list.json");
        assertFalse(reader.isFailed());
        // The reader must give back the timestamp the writer stored.
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist read = reader.createPlaylist(app);
        assertTrue(read.hasSameOrder(saved));
        assertEquals("Audio76545/playlist_0", read.name);
        assertTrue(read.isSameAs(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals("tone_1.wav", read.getCurrentItem().description);

        // This JSON parses cleanly, yet version 2 marks the file as failed and createPlaylist
        // returns null.
        write("other.json", "{\"version\":2,\"items\":[]}");
        Playlist.PlaylistFile other = new Playlist.PlaylistFile();
        other.open(app, "other.json");
        assertTrue(other.isFailed());
        assertNull(other.createPlaylist(app));
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void audioItemParcelRoundTrip() {
        // The album is null here; after the round trip it reads as "" while equals still holds.
        AudioItem item = new AudioItem("Title", "Description", "http://127.0.0.1/a.mp3", AudioItem.TrackType.URL, "Artist", null, "2001");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertEquals(Arrays.asList("Description", "Artist", "", "2001"), Arrays.asList(copy.description, copy.artist, copy.album, copy.year));
    }

    @Test
    public void trackTypesAndItemIdentity() {
        // The type text is trimmed and matched without regard to case, and with an empty type a
        // file starting with HTTPS (in any case) becomes URL.
        assertEquals(AudioItem.TrackType.STREAM, AudioItem.TrackType.fromString(" Stream ", "a.wav"));
        assertEquals(AudioItem.TrackType.PLAYLIST, AudioItem.TrackType.fromString("PLAYLIST", "a.wav"));
        assertEquals(AudioItem.TrackType.URL, AudioItem.TrackType.fromString("", "HTTPS://127.0.0.1/a.mp3"));
        // An unknown type or a null one falls back to ASSET.
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.fromString("tone", "a.wav"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.fromString(null, "a.wav"));
        assertTrue(Playlist.isExpandable(app, R.array.Audio76545_track_types, R.array.Audio76545_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio76551_track_types, R.array.Audio76551_track_files));

        AudioItem item = new AudioItem("A", "", "a.wav", AudioItem.TrackType.ASSET, "", "", "");
        // Identity follows the file and type, not the title, so "A" and "B" on a.wav count as the
        // same.
        assertTrue(AudioItem.areSame(item, new AudioItem("B", "", "a.wav", AudioItem.TrackType.ASSET, "", "", "")));
        // empty() is not the same as an ASSET item with an empty file, and null matches nothing.
        assertFalse(AudioItem.areSame(AudioItem.empty(), new AudioItem("", "", "", AudioItem.TrackType.ASSET, "", "", "")));
        assertFalse(AudioItem.areSame(null, item));
        // Two empty playlists are not the same as each other.
        assertFalse(new Playlist().isSameAs(new Playlist()));
    }

    @Test
    public void expanderFetchesRemotePlaylists() throws Exception {
        File data = folder.newFolder();
        // Port 0 lets the server take a free port; server.url builds the full address from it.
        server = StubServer.start(0, data, 128);
        String stream = server.url("/stream");
        // The entries are written File2 first, yet the expander lists ?a before ?b; the untitled
        // entry takes the list track's title "Radio".
        Files.write(new File(data, "radio.pls").toPath(), ("[playlist]\nNumberOfEntries=2\nFile2=" + stream + "?b\nFile1=" + stream
                + "?a\nTitle1=First\nLength1=-1\nVersion=2\n").getBytes("UTF-8"));
        Playlist playlist = new Playlist.PlaylistExpander("list", "").addTracks(new String[]{"a.wav", server.url("/files/radio.pls")},
                new String[]{"A", "Radio"}, new String[]{"", "streams"}, new String[]{"asset", "playlist"}).build();
        assertEquals(Arrays.asList(
                new AudioItem("A", "", "a.wav", AudioItem.TrackType.ASSET, "", "", ""),
                new AudioItem("First", "", stream + "?a", AudioItem.TrackType.STREAM, "", "", ""),
                new AudioItem("Radio", "", stream + "?b", AudioItem.TrackType.STREAM, "", "", "")), items(playlist));

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("list", "");
        // A remote list the server cannot supply makes build return null.
        assertNull(missing.addTracks(new String[]{server.url("/files/none.m3u")}, new String[]{"R"}, new String[]{""},
                new String[]{"playlist"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("list", "");
        // Cancelling before addTracks leaves build with no tracks, even for a local asset.
        cancelled.cancel();
        assertEquals(0, cancelled.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build().size());
    }

    private static List<AudioItem> items(Playlist playlist) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            items.add(playlist.getItem(i));
        return items;
    }
}
