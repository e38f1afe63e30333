/*
 * Fits the shared compact player screen to one playlist. The constructor passes this screen's tag,
 * resource ids and manager class to the base, and the playlist overrides go to the static methods
 * of Audio76550_PlaylistManager. For track info, setTrackInfo stores the fields, isTrackInfoReady
 * reports them, and showTrackInfoFields renders them, so showing them first would find them unset.
 * The factory methods give each listener and runnable this activity, and they call back through
 * the static accessors.
 */
package com.mivorio.dev442089.app508799;

/**
 * Compact player screen for its own playlist: lists the tracks, drives AudioService over a bound
 * connection and local broadcasts, and shows track info for a long-pressed track.
 */
public class Audio76550 extends CompactPlayerActivity {

    /**
     * Static, so all instances of this screen share one helper.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    volatile String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Only ever set to true in this class, by setTrackInfo.
     */
    boolean showTrackInfo;

    public Audio76550() {
        super("Audio76550", 4, Audio76550_PlaylistManager.class, R.string.Audio76550_activity_title, R.layout.audio_list_row_audio76550,
                R.array.Audio76550_track_files, R.array.Audio76550_track_titles, R.array.Audio76550_track_descriptions, R.array.Audio76550_track_types);
    }

    @Override
    protected boolean isParentReachable() {
        // The check always uses the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio76550_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio76550_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagedPlaylist() {
        // The playlist lives behind the manager's static methods rather than in this activity.
        return Audio76550_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagedPlaylist(Playlist playlist) {
        Audio76550_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The track info listeners and the info fallback reach the track info steps through these accessors.
    static void showStreamInfo(Audio76550 activity, AudioItem item, LoadResult result) {
        // Static and taking the activity as a parameter, so holders of a reference can reach the
        // base class's showTrackInfo.
        activity.showTrackInfo(item, result);
    }

    static void resetInfoScroll(Audio76550 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearInfoRequest(Audio76550 activity) {
        // Clearing both together leaves no task without its item, and no item without its task.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void removeProgressDialog(Audio76550 activity) {
        activity.removeDialog(3);
    }

    @Override
    protected void setTrackInfo(AudioItem item, String songTitle, String status) {
        // Unlike the screens that keep the titles apart, the combined title is built once, when
        // the info is stored.
        infoTitle = addTrackTitle(item.title, songTitle);
        infoComment = status;
        infoArtist = "";
        infoAlbum = "";
        // Year is set to an empty string here, not null, and every other field is also overwritten
        // on each call.
        infoYear = "";
        // The item's uri is kept in place of its description.
        infoLocation = item.uri;
        showTrackInfo = true;
    }

    @Override
    protected boolean isTrackInfoReady() {
        return showTrackInfo;
    }

    /**
     * The description section shows the item's location.
     */
    @Override
    protected void showTrackInfoFields() {
        showInfoTitle(infoTitle);
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
        showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoLocation);
    }

    @Override
    protected ShoutcastInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each factory passes this activity so the new object can call back into it.
        return new Audio76550LoadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio76550InfoListener(this, item);
    }

    @Override
    protected Runnable newAssetFailedRunnable(AudioItem item) {
        return new Audio76550InfoFallback(this, item);
    }

    @Override
    protected Runnable newNoItemRunnable() {
        return new Audio76550ToastRunnable(this);
    }
}
