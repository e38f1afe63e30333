package com.mivorio.dev442089.app508799;

/**
 * Told of every change of a cache item, with the state the item has after it.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemState state);
}
