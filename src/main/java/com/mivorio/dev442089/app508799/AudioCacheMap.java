package com.mivorio.dev442089.app508799;

import android.webkit.URLUtil;

import com.mivorio.dev442089.app508799.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache map file, keyed by the item uri. At most cacheSize items are
 * pinned (have their file kept); pinning one more drops the oldest pinned item that is not
 * playing and deletes its file.
 */
public class AudioCacheMap implements CacheClient {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * Written first in every file, and readFrom rejects any other value, so a format change needs
     * a new number.
     */
    private static final int VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Both listeners are volatile and are copied to a local before each call, so a concurrent
     * change to null between the check and the call is harmless.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int cacheSize;

    // In insertion order; an item that becomes pinned moves to the end, so the first pinned item is
    // the one pinned longest ago.
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * cacheSize is the most pinned items kept. With 0, every pinned item that is not playing is
     * unpinned at the next pin.
     */
    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's items into this one; where both hold a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then merged under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll skips put and trimToSize, so no status events fire and the pinned count may
            // exceed cacheSize until the next pin. Keys already here keep their place in the
            // order.
            items.putAll(otherItems);
        }
    }

    public String getDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /**
     * The file name the URL suggests, with -2, -3... before the extension while another item
     * already uses that name.
     */
    synchronized String getUnusedFileName(String key) {
        // The name is guessed from the URL alone, with no content disposition or MIME type.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name that starts with its only dot, like ".hidden", stays whole, and the
        // suffix goes at its end.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // The key's own item is skipped, so asking again for the same key returns its current
        // name. For example, if "song.mp3" is used by another key, the result is "song-2.mp3",
        // then "song-3.mp3".
        for (int i = 2; isNameTaken(key, fileName); ++i) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    synchronized void setItemName(String key, String fileName) {
        // For an unknown key, the other fields come from CacheItem.empty() and the item is added
        // at the end; the setters below behave the same way.
        CacheItem item = getItem(key);
        // Re-putting a present key keeps its place in the order; only setItemFlag moves items.
        put(key, new CacheItem(item.state, item.pinned, fileName, item.position));
    }

    synchronized CacheItemState getItemState(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        // An absent key gives CacheItem.empty() rather than null; use containsItem to tell the two
        // apart.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean hasCachedFile(String key) {
        // The pinned flag alone decides this; the file on disk is not checked.
        return getItem(key).pinned;
    }

    /**
     * The path of the key's file when the key is an item with a file name; else the key itself when
     * it is an absolute path, or the key as a file name in the cache directory.
     */
    @Override
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An empty file name counts as none. The directory and name are joined by plain
        // concatenation, with no separator added.
        if (item != null && item.fileName.length() > 0) {
            return getDirectory() + item.fileName;
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        return getDirectory() + key;
    }

    @Override
    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    @Override
    public synchronized void setItemState(String key, CacheItemState status) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(status, item.pinned, item.fileName, item.position));
    }

    @Override
    public synchronized void setItemInt(String key, int value) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.state, item.pinned, item.fileName, value));
    }

    @Override
    public synchronized void setItemIntState(String key, int value, CacheItemState status) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(status, item.pinned, item.fileName, value));
    }

    /**
     * Pinning an unpinned item removes it first, so put re-adds it at the end as the newest pinned
     * item. Unpinning or re-pinning keeps its place, and unpinning never deletes a file.
     */
    @Override
    public synchronized void setItemFlag(String key, boolean value) {
        CacheItem item = getItem(key);
        if (value && !item.pinned) {
            items.remove(key);
        }
        put(key, new CacheItem(item.state, value, item.fileName, item.position));
        // For example, with cacheSize 2 and A and B pinned, pinning C unpins A and deletes its
        // file, unless A is playing, in which case B goes instead.
        if (value) {
            trimToSize();
        }
    }

    public synchronized void readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown cache map version " + version);
        }
        // Items are cleared only after the version and count are read, so a bad version leaves the
        // map unchanged. A failure partway through the list leaves it partly filled.
        int count = in.readInt();
        items.clear();
        for (int i = 0; i < count; ++i) {
            String key = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is not a CacheItemState
            // constant.
            CacheItemState state = CacheItemState.valueOf(in.readUTF());
            boolean pinned = in.readBoolean();
            String fileName = in.readUTF();
            int position = in.readInt();
            // Direct puts here fire no status events and skip trimToSize.
            items.put(key, new CacheItem(state, pinned, fileName, position));
        }
    }

    /**
     * The field order must match readFrom: key, state name, pinned, file name, position. writeUTF
     * throws UTFDataFormatException for a string over 65535 encoded bytes.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            out.writeInt(item.position);
        }
    }

    /**
     * The listener is notified with the item's state on every put, even when the state has not
     * changed.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /**
     * A linear scan over all items, so getUnusedFileName costs one scan per suffix tried.
     */
    private boolean isNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unpins the oldest pinned items that are not playing, deleting their files, until no more than
     * cacheSize items are pinned.
     */
    private void trimToSize() {
        int pinnedCount = 0;
        for (CacheItem item : items.values()) {
            if (item.pinned) {
                pinnedCount++;
            }
        }
        // Stops once the pinned count fits, or when only playing items are still pinned; in that
        // case the count can stay above cacheSize.
        while (pinnedCount > cacheSize) {
            String oldestKey = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().pinned && entry.getValue().state != CacheItemState.PLAYING) {
                    oldestKey = entry.getKey();
                    break;
                }
            }
            if (oldestKey == null) {
                return;
            }
            String path = getFilePath(oldestKey);
            CacheItem item = items.get(oldestKey);
            put(oldestKey, new CacheItem(item.state, false, item.fileName, item.position));
            pinnedCount--;

            File file = new File(path);
            // The result of delete is ignored. Success is judged by the file no longer existing,
            // so a file that was already gone counts as deleted.
            file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                // Called while this map's lock is held, because trimToSize runs inside the
                // synchronized setItemFlag.
                listener.onDeleted(oldestKey, path, !file.exists());
            }
        }
    }
}
