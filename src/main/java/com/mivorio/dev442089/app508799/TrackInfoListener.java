package com.mivorio.dev442089.app508799;

/**
 * Gets the tags of a file or asset on the UI thread, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
