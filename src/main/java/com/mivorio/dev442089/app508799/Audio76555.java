/*
 * Fits the shared compact player screen to one playlist. The constructor passes this screen's tag,
 * resource ids and manager class to the base, and the playlist overrides call
 * Audio76555_PlaylistManager's loaded-playlist methods. For track info, setTrackInfo stores the
 * fields, isTrackInfoReady reports them, and showTrackInfoFields renders them in that order. Here
 * the listeners and the fallback call instance methods on the activity they are given rather than
 * static accessors.
 */
package com.mivorio.dev442089.app508799;

/**
 * Compact player screen for its own playlist: lists the tracks, drives AudioService over a bound
 * connection and local broadcasts, and shows track info for a long-pressed track.
 */
public class Audio76555 extends CompactPlayerActivity {

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    volatile String lastBadHtml;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Only ever set to true in this class, by setTrackInfo.
     */
    boolean showingTrackInfo;

    public Audio76555() {
        super("Audio76555", 6, Audio76555_PlaylistManager.class, R.string.Audio76555_activity_title, R.layout.audio_list_row_audio76555,
                R.array.Audio76555_track_files, R.array.Audio76555_track_titles, R.array.Audio76555_track_descriptions, R.array.Audio76555_track_types);
    }

    @Override
    protected boolean isParentReachable() {
        // The check always uses the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio76555_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio76555_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagedPlaylist() {
        // The playlist is kept by the manager class, not by this activity.
        return Audio76555_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Audio76555_PlaylistManager.setLoadedPlaylist(playlist);
    }

    // The track info listeners and the info fallback reach the track info steps through these methods.
    void clearInfoRequest() {
        // Both are reset together, so the finished request leaves neither the task nor its item.
        infoTask = null;
        pendingItem = null;
    }

    void resetInfoScroll() {
        trackInfoScrollY = 0;
    }

    void removeProgressDialog() {
        // removeDialog also drops the managed dialog, so the next showing builds it anew.
        removeDialog(3);
    }

    @Override
    protected void setTrackInfo(AudioItem item, String songTitle, String status) {
        // The combined title is built when the info is stored. Each field is overwritten on every
        // call, and artist, album and year become empty strings.
        trackTitle = addTrackTitle(item.title, songTitle);
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        showingTrackInfo = true;
    }

    @Override
    protected boolean isTrackInfoReady() {
        return showingTrackInfo;
    }

    @Override
    protected void showTrackInfoFields() {
        showInfoTitle(trackTitle);
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
    }

    @Override
    protected ShoutcastInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each factory passes this activity for the created object's callbacks.
        return new Audio76555LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio76555InfoListener(this, item);
    }

    @Override
    protected Runnable newAssetFailedRunnable(AudioItem item) {
        return new Audio76555InfoFallback(this, item);
    }

    @Override
    protected Runnable newNoItemRunnable() {
        return new Audio76555ToastRunnable(this);
    }
}
