package com.mivorio.dev442089.app508799;

/**
 * Immutable snapshot of one cache entry; every change replaces the entry with a new snapshot.
 */
public final class CacheItem {

    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public final CacheItemState state;
    public final boolean pinned;
    public final String fileName;
    public final int position;

    public CacheItem(CacheItemState state, boolean pinned, String fileName, int position) {
        this.state = state;
        this.pinned = pinned;
        this.fileName = fileName;
        this.position = position;
    }

    public static CacheItem empty() {
        // Each call builds a new object, so an empty entry has to be recognised by its fields, not
        // by reference.
        return new CacheItem(CacheItemState.NONE, false, "", 0);
    }
}
