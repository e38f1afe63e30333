/*
 * Reads the media tags of one asset through its file descriptor and hands the result to the
 * listener given at construction. The result is null when the asset can't be read as media.
 * doInBackground produces the value, and onPostExecute delivers it.
 */
package com.mivorio.dev442089.app508799;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The one parameter is the asset's descriptor (AssetManager.openFd),
 * which the task closes.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener infoListener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. The retriever reads just the asset's byte range
        // inside the package file, using the start offset and length.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the asset holds no media
            e.printStackTrace();
            // The listener then receives null, so it has to handle a missing result.
            return null;
        } finally {
            // Runs on both success and failure. Release and close each have their own catch, so a
            // failing release still lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        infoListener.onTrackInfo(trackInfo);
    }
}
