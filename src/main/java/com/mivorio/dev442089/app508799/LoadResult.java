package com.mivorio.dev442089.app508799;

/**
 * The status of a SHOUTcast stream, as its 7.html page gives it:
 * "current,status,peak,max,unique,bitrate,song title". A status other than 0 means a source
 * feeds the stream.
 */
public final class LoadResult {
    /**
     * Returned by empty(). Callers compare against it by identity, so no other instance may stand
     * for "no data".
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public LoadResult(int current, int status, int peak, int max, int unique, int bitrate, String songTitle) {
        this.currentListeners = current;
        this.status = status;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no server data" result; screens recognise it by identity.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page: the tags are dropped and the text split into its seven fields, the
     * last one the song title, which may itself hold commas. Returns null if the page is not a
     * status line.
     */
    public static LoadResult parse(String body) {
        // The limit 7 keeps commas in the title. "<body>12,1,40,100,9,128,Song, Live</body>" gives
        // the title "Song, Live", which is not trimmed.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
