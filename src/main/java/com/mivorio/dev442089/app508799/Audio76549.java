/*
 * Fits the shared compact player screen to one playlist. The constructor passes this screen's tag,
 * resource ids and manager class up to the base, and the playlist overrides delegate to the static
 * methods of Audio76549_PlaylistManager. For track info, setTrackInfo stores the fields,
 * isTrackInfoReady reports them, and showTrackInfoFields renders them, so the fields need to be
 * set before they are shown. Listeners and runnables made by the factory methods hold this
 * activity and reach it through the static accessors below.
 */
package com.mivorio.dev442089.app508799;

/**
 * Compact player screen for its own playlist: lists the tracks, drives AudioService over a bound
 * connection and local broadcasts, and shows track info for a long-pressed track.
 */
public class Audio76549 extends CompactPlayerActivity {

    /**
     * Static, so every instance of this screen uses the same helper.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    volatile String lastStreamError;
    String infoItemTitle;
    String infoTrackTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoItemDescription;
    /**
     * Only ever set to true in this class, by setTrackInfo.
     */
    boolean trackInfoReady;

    public Audio76549() {
        super("Audio76549", 2, Audio76549_PlaylistManager.class, R.string.Audio76549_activity_title, R.layout.audio_list_row_audio76549,
                R.array.Audio76549_track_files, R.array.Audio76549_track_titles, R.array.Audio76549_track_descriptions, R.array.Audio76549_track_types);
    }

    @Override
    protected boolean isParentReachable() {
        // The check always passes the fixed key "material" to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio76549_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio76549_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagedPlaylist() {
        // The playlist is read from and written to the manager's static methods, not kept in this
        // activity.
        return Audio76549_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Audio76549_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The track info listeners and the info fallback reach the track info steps through these accessors.
    static void showStreamInfo(Audio76549 activity, AudioItem item, LoadResult result) {
        // Static and taking the activity as a parameter, so the info listeners can reach the base
        // class's showTrackInfo.
        activity.showTrackInfo(item, result);
    }

    static void resetInfoScroll(Audio76549 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearInfoRequest(Audio76549 activity) {
        // The task and its pending item are reset as a pair, so no half-finished request stays
        // behind.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void removeProgressDialog(Audio76549 activity) {
        // removeDialog also drops the managed dialog, so it is built anew the next time it is
        // shown.
        activity.removeDialog(3);
    }

    @Override
    protected void setTrackInfo(AudioItem item, String songTitle, String status) {
        // All fields are replaced on each call. Artist and album are set to empty strings because
        // this path carries only titles, status and the item's description.
        infoItemTitle = item.title;
        infoTrackTitle = songTitle;
        infoComment = status;
        infoArtist = "";
        infoAlbum = "";
        infoItemDescription = item.description;
        trackInfoReady = true;
    }

    @Override
    protected boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    /**
     * The track's own title goes below the item title; this screen shows no year.
     */
    @Override
    protected void showTrackInfoFields() {
        // The two titles are stored apart and combined only when the fields are shown.
        showInfoTitle(addTrackTitle(infoItemTitle, infoTrackTitle));
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // The year section always receives null on this screen.
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoItemDescription);
    }

    @Override
    protected ShoutcastInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each factory hands this activity to the new object for its callbacks.
        return new Audio76549LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio76549InfoListener(this, item);
    }

    @Override
    protected Runnable newAssetFailedRunnable(AudioItem item) {
        return new Audio76549InfoFallback(this, item);
    }

    @Override
    protected Runnable newNoItemRunnable() {
        return new Audio76549ToastRunnable(this);
    }
}
