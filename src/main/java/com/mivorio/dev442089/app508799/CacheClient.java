package com.mivorio.dev442089.app508799;

/**
 * The cache items of one map, keyed by the item uri.
 */
public interface CacheClient {
    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getFilePath(String key);

    String getItemName(String key);

    /**
     * A CacheItem already taken from getItem keeps its old values after these setters, since its
     * fields are final.
     */
    void setItemState(String key, CacheItem.CacheItemState status);

    void setItemInt(String key, int value);

    void setItemIntState(String key, int value, CacheItem.CacheItemState status);

    void setItemFlag(String key, boolean value);
}
