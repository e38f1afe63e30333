package com.mivorio.dev442089.app508799;

/**
 * The tags of a file or asset. A missing tag is an empty string, never null.
 */
public final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
