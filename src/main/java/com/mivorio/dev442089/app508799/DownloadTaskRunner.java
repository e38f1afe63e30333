/*
 * Streams an HTTP response body into a temporary file and moves it into place, with a
 * ProgressListener that learns the expected length, receives byte counts and may stop the copy.
 * start checks the status and content type before reading anything, copies the body in 8192-byte
 * reads, then renames the part file. Its finally block disconnects and removes the part file
 * unless the rename succeeded.
 */
package com.mivorio.dev442089.app508799;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a URL into a file: the data goes into a ".part" file beside the destination, which
 * replaces the destination only once the whole body has arrived.
 */
public final class DownloadTaskRunner {

    public interface ProgressListener {
        int chunkSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long total);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Returns normally when the file is complete or when the listener stopped the transfer (then
     * nothing is left behind); throws for a failed request, a refused content type or a failed
     * write.
     */
    public static void start(String uri, File dest, String acceptHeader, Collection<String> refusedMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // For dest /x/song.mp3 this is /x/song.mp3.part, in the same directory as dest.
        File partFile = new File(dest.getPath() + ".part");
        // Becomes true only after the rename, so the finally block deletes the part file after any
        // exception, a refused response or a stop by the listener.
        boolean complete = false;
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && refusedMimeTypes != null) {
                // Drops parameters and spaces before a case-insensitive match, e.g. "audio/mpeg;
                // charset=UTF-8" becomes "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : refusedMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Refused content type " + mimeType + ": " + uri);
                    }
                }
            }

            listener.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = listener.chunkSize();

            long bytesSoFar = 0;
            // Reports come at most once per chunkSize bytes: with chunkSize 100000 and full
            // 8192-byte reads, the first comes at 106496 bytes (13 reads) and the next once 206496
            // is reached.
            long nextReport = chunkSize;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (bytesSoFar >= nextReport) {
                        nextReport = bytesSoFar + chunkSize;
                        stopped = listener.onProgress(bytesSoFar);
                    }
                }
            }
            // After the stream ends, the listener gets one last report with the total even if it
            // fell short of nextReport, and may still stop there, which discards the finished part
            // file.
            if (!stopped) {
                stopped = listener.onProgress(bytesSoFar);
            }
            if (stopped) {
                return;
            }

            if (!partFile.renameTo(dest)) {
                throw new IOException("Unable to rename " + partFile + " to " + dest);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
