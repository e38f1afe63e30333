package com.mivorio.dev442089.app508799;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The one parameter is the asset's descriptor (AssetManager.openFd),
 * which the task closes.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoLoader.TrackInfoLoadedListener loadedListener;
    private final TrackInfoListener infoListener;

    public AssetInfoTask(TrackInfoLoader.TrackInfoLoadedListener listener) {
        this.loadedListener = listener;
        this.infoListener = null;
    }

    public AssetInfoTask(TrackInfoListener listener) {
        this.loadedListener = null;
        this.infoListener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            trackInfo.genre = getTag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return trackInfo;
        } catch (RuntimeException e) {
            // setDataSource throws when the asset holds no media
            e.printStackTrace();
            return null;
        } finally {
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
        if (infoListener != null) {
            infoListener.onTrackInfo(trackInfo);
        } else if (loadedListener != null) {
            // This listener's result carries stream data only; an asset has none.
            loadedListener.onTrackInfoLoaded(trackInfo != null ? LoadResult.empty() : null);
        }
    }

    private static String getTag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
