package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with its current position and play modes. One instance is shared by a screen
 * and the playback service, and read off the main thread, so the item and position methods are
 * synchronized. The enum names are persisted (screen preferences, playlist files): renaming a
 * constant breaks reading saved values.
 */
public class Playlist {
    /**
     * Names are persisted; renaming a constant makes saved playlists fail to open.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user skipped; AUTOMATIC: the previous track finished. */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /**
     * open rejects any other version and leaves the state FAILED, so changing it makes every saved
     * file unreadable.
     */
    private static final int FILE_VERSION = 1;
    private static final int TIMEOUT_MILLIS = 15000;

    /** The owning screen's class name. */
    public String id = "";
    public String title = "";
    public String name = "";
    /** Asset folder of the asset tracks; "" is the asset root. */
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String link = "";

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indices in shuffled play order, made by shuffle(); used only in SHUFFLE mode. */
    private List<Integer> order;
    /**
     * Stays -1 for an empty list; build sets 0 when there are items.
     */
    private int currentIndex = -1;

    public synchronized int size() {
        return items.size();
    }

    /** Returns null for an index out of range. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not checked against the size; an out-of-range index makes getCurrentItem return null.
     */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; a null uri matches nothing.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public synchronized String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The same playlist, maybe another instance of it: equal non-empty ids. */
    public boolean isSameAs(Playlist other) {
        // An empty id matches nothing, not even this same instance.
        return other != null && !id.isEmpty() && id.equals(other.id);
    }

    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * True when both play the same items in the same order, so a list that was just shuffled is
     * not shuffled again.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares AudioItem equality in play order, each side read under its own lock.
        return other != null && (other == this || itemsInPlayOrder().equals(other.itemsInPlayOrder()));
    }

    /**
     * Makes a new random play order that starts with the current track. next and previous follow
     * it while the shuffle mode is SHUFFLE.
     */
    public synchronized void shuffle() {
        // Replaces any earlier order. Example: with 4 items and current 2, the result is [2, then
        // 0, 1 and 3 in random order]. With no current track, all indices are shuffled.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
    }

    /**
     * Moves to the next track without playing it. A manual move wraps around; after a finished
     * track ONE_TRACK stays, ALL_TRACKS wraps and OFF ends with no current track (-1).
     */
    public synchronized void next(AdvanceSource source) {
        // After a finished track in ONE_TRACK mode, the same index is replayed.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return;
        List<Integer> playOrder = playOrder();
        // A current index missing from the order (-1) gives position 0, the first track.
        int position = playOrder.indexOf(currentIndex) + 1;
        // Example: 3 items in sequence with current 2. A manual next wraps to 0; an automatic next
        // with repeat OFF sets -1.
        if (position >= playOrder.size()) {
            if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        // Guards the empty list: position 0 of an empty order leaves no current track.
        currentIndex = position < playOrder.size() ? playOrder.get(position) : -1;
    }

    /** Moves to the previous track without playing it, wrapping from the first to the last. */
    public synchronized void previous() {
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1, so the result is -2 and wraps to the last
        // track. previous ignores the repeat mode.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0)
            position = playOrder.size() - 1;
        // An empty list leaves -1.
        currentIndex = position >= 0 ? playOrder.get(position) : -1;
    }

    /** A list switched to SHUFFLE without a play order gets one on its first move. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null)
            shuffle();
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    private synchronized List<AudioItem> itemsInPlayOrder() {
        // A leftover shuffle order is ignored once the mode is back to SEQUENTIAL.
        if (shuffleMode != ShuffleMode.SHUFFLE || order == null)
            return new ArrayList<AudioItem>(items);
        List<AudioItem> result = new ArrayList<AudioItem>();
        for (int index : order)
            result.add(items.get(index));
        return result;
    }

    /**
     * True when the playlist data has an entry of type playlist, which the manager must fetch
     * and expand before the list can be shown.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indices present in both arrays are checked.
        for (int i = 0; i < Math.min(trackTypes.length, files.length); i++) {
            if (AudioItem.TrackType.fromString(trackTypes[i], files[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /** A playlist needs no preparation before use; kept for the screens' calls. */
    public static boolean validate() {
        return true;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The whole body is buffered and decoded as UTF-8; the stream is closed even when a
            // read fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as an app-private JSON file. open and save run on a manager's
     * worker thread; the manager cancels an open from the main thread through state.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the manager writes CANCELLED from the main thread while open runs on a
         * worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Milliseconds at save. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist toSave) {
            playlist = toSave;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a file that is not
         * JSON an IOException; another version or content leaves the state FAILED.
         */
        public void open(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            JSONObject json;
            try {
                json = new JSONObject(readText(context.openFileInput(file)));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            try {
                if (json.optInt("version") != FILE_VERSION) {
                    state = LoaderState.FAILED;
                    // Returns normally; callers tell this apart by isFailed, and createPlaylist
                    // then gives null.
                    return;
                }
                Playlist read = new Playlist();
                read.id = json.optString("id", read.id);
                read.title = json.optString("title", read.title);
                read.name = json.optString("name", read.name);
                read.folder = json.optString("folder", read.folder);
                read.loadMode = LoadMode.valueOf(json.optString("loadMode", read.loadMode.name()));
                read.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", read.shuffleMode.name()));
                // valueOf throws IllegalArgumentException for an unknown name; the catch below
                // turns that into FAILED.
                read.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", read.repeatMode.name()));
                read.description = json.optString("description", read.description);
                read.imageUrl = json.optString("imageUrl", read.imageUrl);
                read.author = json.optString("author", read.author);
                read.link = json.optString("link", read.link);
                JSONArray array = json.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // Cancellation is checked between items; the playlist is then not kept.
                    if (state == LoaderState.CANCELLED)
                        return;
                    JSONObject item = array.getJSONObject(i);
                    String uri = item.optString("uri");
                    read.items.add(new AudioItem(item.optString("title"), item.optString("description"), uri,
                            AudioItem.TrackType.fromString(item.optString("type"), uri),
                            item.optString("artist"), item.optString("album"), item.optString("year")));
                }
                // Taken as saved, without checking it against the number of items read.
                read.currentIndex = json.optInt("currentIndex", -1);
                timestamp = json.optLong("timestamp");
                // Assigned before the volatile write of DONE, so a thread that sees DONE also sees
                // this playlist.
                playlist = read;
                // Only RUNNING becomes DONE, so a cancel that arrived late is not overwritten.
                if (state == LoaderState.RUNNING)
                    state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist read by open; null when nothing was read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            // Set before toJson so the file carries the same time as this field.
            timestamp = System.currentTimeMillis();
            try {
                byte[] data = toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces an existing file of that name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Same lock as Playlist's synchronized methods, so items and currentIndex cannot
            // change during the snapshot.
            synchronized (playlist) {
                json.put("version", FILE_VERSION);
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("uri", item.uri);
                    object.put("type", item.trackType.name());
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    array.put(object);
                }
                json.put("items", array);
            }
            return json;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the playlist data's four parallel arrays, one item per index. An
     * entry of type playlist is fetched (.m3u or .pls) and replaced by the streams it lists; a
     * manager may cancel from the main thread between entries.
     */
    public static class PlaylistExpander {
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        public String id = "";
        public String title = "";
        public String name = "";
        public String folder = "";
        /** Null keeps the playlist's default. */
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String link = "";

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        /** The screens' expander; they set the id and name themselves. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a state set earlier is kept.
            if (state == PlaylistFile.LoaderState.PENDING)
                state = PlaylistFile.LoaderState.RUNNING;
            // The other three arrays are indexed by files' length and must be at least as long.
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistFile.LoaderState.CANCELLED)
                    return this;
                // The file is passed so its type can be worked out from it.
                AudioItem.TrackType trackType = AudioItem.TrackType.fromString(trackTypes[i], files[i]);
                if (trackType == AudioItem.TrackType.PLAYLIST) {
                    try {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A fetch failure stops the whole expansion, and build then returns null.
                        state = PlaylistFile.LoaderState.FAILED;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], trackType, "", "", ""));
                }
            }
            // Only RUNNING becomes DONE, so a cancel or failure is not overwritten.
            if (state == PlaylistFile.LoaderState.RUNNING)
                state = PlaylistFile.LoaderState.DONE;
            return this;
        }

        /** Fetches a remote .m3u or .pls and adds the streams it lists. */
        private void addStreams(String uri, String title, String description) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                // Splitting on \r?\n handles both CRLF and LF files.
                String[] lines = readText(connection.getInputStream()).split("\r?\n");
                // Decided by the URL path, so a query string does not hide ".pls". Any other path
                // is read as .m3u.
                if (url.getPath().toLowerCase(Locale.US).endsWith(".pls")) {
                    // FileN=stream and TitleN=title lines, in the order of N
                    Map<Integer, String> streams = new TreeMap<Integer, String>();
                    Map<Integer, String> titles = new TreeMap<Integer, String>();
                    for (String line : lines) {
                        Matcher matcher = PLS_ENTRY.matcher(line.trim());
                        if (matcher.matches()) {
                            Map<Integer, String> entries = matcher.group(1).equalsIgnoreCase("File") ? streams : titles;
                            entries.put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                        }
                    }
                    for (Map.Entry<Integer, String> stream : streams.entrySet()) {
                        // A stream without a TitleN uses the entry's title. A TitleN without a
                        // FileN is ignored.
                        String streamTitle = titles.get(stream.getKey());
                        items.add(new AudioItem(streamTitle != null ? streamTitle : title, description,
                                stream.getValue(), AudioItem.TrackType.STREAM, "", "", ""));
                    }
                } else {
                    // .m3u: every line that is not empty or a # comment is a stream
                    for (String line : lines) {
                        String stream = line.trim();
                        if (!stream.isEmpty() && !stream.startsWith("#"))
                            items.add(new AudioItem(title, description, stream, AudioItem.TrackType.STREAM, "", "", ""));
                    }
                }
            } finally {
                // Runs even when the response code check throws.
                connection.disconnect();
            }
        }

        /** Null when fetching a playlist entry failed. */
        public Playlist build() {
            // A cancelled expander still builds, with the items added before the cancel.
            if (state == PlaylistFile.LoaderState.FAILED)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.name = name;
            playlist.folder = folder;
            if (loadMode != null)
                playlist.loadMode = loadMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // Copied into the new list, so later addTracks calls do not change a playlist already
            // built.
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }
    }
}
