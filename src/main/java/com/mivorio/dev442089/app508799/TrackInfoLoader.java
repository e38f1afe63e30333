package com.mivorio.dev442089.app508799;

import android.os.AsyncTask;

/**
 * Base type of the track info lookups the screens keep in one field, so the running one can be
 * cancelled from the progress dialog. Results are delivered in onPostExecute only, so a
 * cancelled lookup delivers nothing.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Gets the result on the UI thread: the stream status, LoadResult.empty() for a file's tags,
     * or null when the lookup failed.
     */
    public interface TrackInfoLoadedListener {
        void onTrackInfoLoaded(LoadResult result);
    }
}
