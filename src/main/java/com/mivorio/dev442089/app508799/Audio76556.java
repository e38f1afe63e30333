/*
 * Fits the shared compact player screen to one playlist. The constructor passes this screen's tag,
 * resource ids and manager class to the base, and the playlist overrides call
 * Audio76556_PlaylistManager's static methods. For track info, setTrackInfo stores the fields,
 * isTrackInfoReady reports them, and showTrackInfoFields renders them, so storing must come first.
 * The listeners and the fallback reach this activity through its instance methods, including
 * onItemLoaded, which passes a loaded result on to the base class's showTrackInfo.
 */
package com.mivorio.dev442089.app508799;

/**
 * Compact player screen for its own playlist: lists the tracks, drives AudioService over a bound
 * connection and local broadcasts, and shows track info for a long-pressed track.
 */
public class Audio76556 extends CompactPlayerActivity {

    /**
     * Static, so all instances of this screen share one helper.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    volatile String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Only ever set to true in this class, by setTrackInfo.
     */
    boolean trackInfoReady;

    public Audio76556() {
        super("Audio76556", 8, Audio76556_PlaylistManager.class, R.string.Audio76556_activity_title, R.layout.audio_list_row_audio76556,
                R.array.Audio76556_track_files, R.array.Audio76556_track_titles, R.array.Audio76556_track_descriptions, R.array.Audio76556_track_types);
    }

    @Override
    protected boolean isParentReachable() {
        // The check always uses the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio76556_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio76556_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagedPlaylist() {
        // The playlist lives behind the manager's static methods rather than in this activity.
        return Audio76556_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Audio76556_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The track info listeners and the info fallback reach the track info steps through these methods.
    void onItemLoaded(AudioItem item, LoadResult result) {
        // Forwards straight to the base class, so the callbacks need no access to showTrackInfo
        // itself.
        showTrackInfo(item, result);
    }

    void clearInfoRequest() {
        // The task and its item are cleared as a pair.
        infoTask = null;
        pendingItem = null;
    }

    void resetInfoScroll() {
        trackInfoScrollY = 0;
    }

    void removeProgressDialog() {
        // removeDialog also drops the managed dialog, so it is built anew next time.
        removeDialog(3);
    }

    @Override
    protected void setTrackInfo(AudioItem item, String songTitle, String status) {
        // The combined title is built when the info is stored. Every field is overwritten on each
        // call, with artist, album and genre set to empty strings.
        infoTitle = addTrackTitle(item.title, songTitle);
        infoComment = status;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // The item's uri is stored in place of its description.
        infoUrl = item.uri;
        trackInfoReady = true;
    }

    @Override
    protected boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    /**
     * This screen shows the genre instead of the year, and the item's url as its description.
     */
    @Override
    protected void showTrackInfoFields() {
        showInfoTitle(infoTitle);
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // The year section always gets null here, while the genre section follows it.
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoUrl);
    }

    @Override
    protected ShoutcastInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each factory hands this activity to the new object for its callbacks.
        return new Audio76556LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio76556InfoListener(this, item);
    }

    @Override
    protected Runnable newAssetFailedRunnable(AudioItem item) {
        return new Audio76556InfoFallback(this, item);
    }

    @Override
    protected Runnable newNoItemRunnable() {
        return new Audio76556ToastRunnable(this);
    }
}
