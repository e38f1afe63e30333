/*
 * Tests AudioCacheMap on its own, without services or a screen. The tests check three things: a
 * map written with writeTo reads back item by item and refuses a changed version, pinning more
 * items than the size allows deletes an older pinned file and reports it to the DeleteListener,
 * and getUnusedFileName keeps cached file names distinct. Each map is built with its size and a
 * listener, which is null where no deletion is expected.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.mivorio.dev442089.app508799.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Serializes the map to a byte array, so it can be read back, compared by length or altered.
     */
    private static byte[] bytesOf(AudioCacheMap map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static void assertItem(CacheItem item, CacheItemState state, boolean pinned, String fileName, int position) {
        assertEquals(state, item.state);
        assertEquals(pinned, item.pinned);
        assertEquals(fileName, item.fileName);
        assertEquals(position, item.position);
    }

    @Test
    public void readsBackWhatItWroteAndRefusesAnotherVersion() throws IOException {
        // A size of 10 keeps any eviction out of this test.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemName("http://h/a.mp3", "a.mp3");
        map.setItemFlag("http://h/a.mp3", true);
        map.setItemIntState("http://h/a.mp3", 4200, CacheItemState.PAUSED);
        // Item b is given only a state, so it reads back unpinned, with an empty file name and
        // position 0.
        map.setItemState("http://h/b.mp3", CacheItemState.QUEUED);
        byte[] bytes = bytesOf(map);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertItem(read.getItem("http://h/a.mp3"), CacheItemState.PAUSED, true, "a.mp3", 4200);
        assertItem(read.getItem("http://h/b.mp3"), CacheItemState.QUEUED, false, "", 0);
        // Writing the read map again gives the same length, so the round trip neither lost nor
        // added data.
        assertEquals(bytes.length, bytesOf(read).length);

        // Setting the fourth byte to 2 must make readFrom throw IOException, which this test
        // counts as refusing another version.
        bytes[3] = 2;
        try {
            new AudioCacheMap(10, null).readFrom(new DataInputStream(new ByteArrayInputStream(bytes)));
            fail("version 2 was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void pinningBeyondTheCacheSizeDropsTheOldestPinnedItemNotPlaying() throws IOException {
        // The cache directory lies on external storage, so it must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> deleted = new ArrayList<>();
        // A size of 2, so pinning a third item forces a deletion.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String filePath, boolean success) {
                deleted.add(key + " " + filePath + " " + success);
            }
        });
        // The directory and an empty file for each item must exist, so that a deletion can succeed
        // and report true.
        new File(map.getDirectory()).mkdirs();
        for (String name : new String[] {"a", "b", "c"}) {
            map.setItemName(name, name + ".mp3");
            assertTrue(new File(map.getFilePath(name)).createNewFile());
        }
        // a is older than b but is playing, so when c's pin goes past the size, b is the oldest
        // pinned item that may go: its file is deleted and it loses its cached state.
        map.setItemState("a", CacheItemState.PLAYING);
        map.setItemFlag("a", true);
        map.setItemFlag("b", true);
        map.setItemFlag("c", true);

        assertTrue(map.hasCachedFile("a"));
        assertFalse(map.hasCachedFile("b"));
        assertTrue(map.hasCachedFile("c"));
        assertFalse(new File(map.getDirectory(), "b.mp3").exists());
        assertTrue(new File(map.getDirectory(), "a.mp3").exists());
        // The expected path is the directory followed directly by the file name, so getDirectory
        // ends with a separator.
        assertEquals("[b " + map.getDirectory() + "b.mp3 true]", deleted.toString());
    }

    @Test
    public void fileNamesAreUniqueAmongTheOtherItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The first name is the last segment of the URL.
        assertEquals("song.mp3", map.getUnusedFileName("http://h/files/song.mp3"));
        map.setItemName("http://h/files/song.mp3", "song.mp3");
        // A second URL whose last segment is also song.mp3 gets "-2" before the extension, and a
        // third gets "-3".
        assertEquals("song-2.mp3", map.getUnusedFileName("http://other/song.mp3"));
        map.setItemName("http://other/song.mp3", "song-2.mp3");
        assertEquals("song-3.mp3", map.getUnusedFileName("http://third/song.mp3"));
        // The URL that already owns song.mp3 gets the same name back, because its own entry is not
        // counted against it.
        assertEquals("song.mp3", map.getUnusedFileName("http://h/files/song.mp3"));
    }
}
