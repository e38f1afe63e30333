package com.mivorio.dev442089.app508799;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the SHOUTcast server a live stream comes from. The one
 * parameter is the stream's uri; the page is asked for at the root of the same host and port.
 */
public class ShoutcastInfoTask extends TrackInfoLoader<String, LoadResult> {

    /**
     * On failure onError gets the stream's uri and the error code, then onLoaded gets null.
     */
    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String uri, int errorCode);
    }

    /** The server could not be reached or the page not read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with a status other than 200. */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The page is not a status line. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // SHOUTcast servers send the status page only to browsers; other clients get the stream.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final LoadListener loadListener;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(LoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        // Kept so that onError can report it on the UI thread.
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Checked before reading, as getInputStream throws on an error status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            LoadResult result = LoadResult.parse(body.toString("UTF-8"));
            if (result == null)
                errorCode = ERROR_NOT_STATUS_PAGE;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            // This also runs on the early return for a bad status.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null)
            loadListener.onError(uri, errorCode);
        loadListener.onLoaded(result);
    }
}
