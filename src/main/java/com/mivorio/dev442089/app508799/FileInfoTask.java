package com.mivorio.dev442089.app508799;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or of a file on a web server. The one parameter is the path or
 * the http(s) url.
 */
public class FileInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener infoListener;

    public FileInfoTask(TrackInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web sources go through the overload that takes request headers, here none.
            if (URLUtil.isHttpUrl(path) || URLUtil.isHttpsUrl(path))
                retriever.setDataSource(path, new HashMap<String, String>());
            else
                retriever.setDataSource(path);
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file can't be read or holds no media
            e.printStackTrace();
            // The listener then receives null.
            return null;
        } finally {
            // Runs on every path, including after readTrackInfo throws.
            try {
                retriever.release();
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
