package com.mivorio.dev442089.app508799;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base type of the track info lookups the screens keep in one field, so the running one can be
 * cancelled from the progress dialog. Results are delivered in onPostExecute only, so a
 * cancelled lookup delivers nothing.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * The tags the screens show, "" for each one the retriever doesn't report.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.title = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackInfo.artist = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo.genre = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return trackInfo;
    }

    private static String getTag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a missing tag. It is mapped to "" because TrackInfo
        // fields are never null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
