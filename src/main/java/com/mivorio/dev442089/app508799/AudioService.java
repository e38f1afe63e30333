package com.mivorio.dev442089.app508799;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist at a time with a MediaPlayer, driven by the play, pause, stop,
 * skip and rewind intents of the screens. Every change of state is sent as a local broadcast; the
 * playlist shares the state through its playbackState field.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // Names are sent in broadcasts and read back with valueOf, so they must not change
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    // The running service, so playlist managers can tell it that a playlist was loaded
    private static volatile AudioService runningService;

    /**
     * These fields are read without locks. volatile makes each read see the last write.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    volatile PlayerAction playerControl;
    volatile FocusState focusState = FocusState.NoFocus;
    AudioFocusHandler focusHandler;

    /** Offset in ms at which the next track starts, used when the position is not restored. */
    public int startPosition;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem = AudioItem.empty();
    private volatile boolean streaming;
    private boolean restorePosition = true;
    private String notificationText = "";
    private AudioFocusRequest focusRequest;

    // A play request for a playlist that is being loaded
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current item.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    public AudioService() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A different playlist stops what is playing; the same playlist (by id) is only swapped in.
     */
    public void setPlaylist(Playlist newPlaylist) {
        final Playlist oldPlaylist = playlist;
        // Stopping only when not already stopped avoids sending a second Stopped broadcast.
        if (oldPlaylist != null && !oldPlaylist.isSameAs(newPlaylist) && !isStopped())
            stopPlayback();
        playlist = newPlaylist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return "com.mivorio.dev442089.app508799.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev442089.app508799.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev442089.app508799.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev442089.app508799.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev442089.app508799.audio.action.REWIND";
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * The title of the current item, else its uri, else the no-track text.
     */
    public String getTrackTitle() {
        final AudioItem item = currentItem;
        if (item.title.length() > 0)
            return item.title;
        if (item.uri.length() > 0)
            return item.uri;
        return getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Position in ms, -1 unless a track is playing or paused.
     */
    public int getCurrentPosition() {
        final PlayerAction player = playerControl;
        if (hasTrack() && player != null && player.supportsCommand(PlayerAction.PlayerCommand.GET_POSITION))
            return player.getCurrentPosition();
        return -1;
    }

    /**
     * Duration in ms, -1 unless a track is playing or paused.
     */
    public int getDuration() {
        final PlayerAction player = playerControl;
        if (hasTrack() && player != null && player.supportsCommand(PlayerAction.PlayerCommand.GET_DURATION))
            return player.getDuration();
        return -1;
    }

    /**
     * Seeks now if the player allows it, else the position is kept for the next start.
     */
    public void seekTo(int msec) {
        final PlayerAction player = playerControl;
        // POSITION_CHANGED is sent only when the seek actually happened.
        if (player != null && player.supportsCommand(PlayerAction.PlayerCommand.SEEK_TO)) {
            player.seekTo(msec);
            Intent intent = new Intent("com.mivorio.dev442089.app508799.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev442089.app508799.extra.SEEK_POSITION", msec);
            broadcast(intent);
        } else {
            // onPrepared uses this value instead of the position the cache kept.
            startPosition = msec;
        }
    }

    /**
     * True starts the next track at the position the cache kept for it, false at startPosition.
     */
    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    public Playlist.RepeatMode getRepeatMode() {
        final Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        final Playlist p = playlist;
        if (p != null)
            p.repeatMode = mode;
    }

    /**
     * Called on a playlist manager's thread; plays the playlist if a play request waits for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            // The loaded playlist is applied on the main looper, the same thread as the service's
            // other callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called on a playlist manager's thread; an expanded playlist needs nothing from the service.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHandler = new AudioFocusHandler(getApplicationContext(), this);
        // The service is published only after handler is set, because onPlaylistLoaded posts to
        // it.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // The reference is cleared only if it still points to this instance.
        if (runningService == this)
            runningService = null;
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets no action.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }

        // Don't restart the service if it's killed
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        final PlayerAction player = playerControl;
        // A start position that was asked for wins over the one the cache kept
        int position = startPosition;
        // With startPosition 0 and restore on, a track paused at 42000 ms resumes at 42000 ms.
        if (position <= 0 && restorePosition) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null)
                position = cache.getItem(currentItem.uri).position;
        }
        // Both are used up by this start; later starts restore the cached position again
        startPosition = 0;
        restorePosition = true;
        if (player != null) {
            // Position 0 means the track starts at its beginning without a seek.
            if (position > 0)
                player.seekTo(position);
            onTrackProgress(null, player.getDuration());
        }

        // A pause that came while preparing keeps the track paused
        if (playbackState == PlaybackState.Paused)
            return;
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotificationState();
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say; past the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished track is stored at 0, so it starts again from the top next time.
        storeItemState(0, CacheItem.CacheItemState.STOPPED);
        // Without its player the finished track has no position, so a stop keeps it at 0
        releasePlayer();
        onPlaybackCompleted();
        final Playlist p = playlist;
        if (p != null)
            p.next(Playlist.AdvanceSource.AUTOMATIC);
        final AudioItem next = p != null ? p.getCurrentItem() : null;
        if (next == null)
            stopPlayback();
        else
            playItem(next);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        reportError(getString(R.string.error_unable_to_play, getTrackTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Plays the item the intent names (extra.TRACK_INDEX, -1 for the current one). An item of
     * another playlist (extra.PLAYLIST_ID) waits until that playlist is loaded.
     */
    void play(Intent intent) {
        final int index = intent.getIntExtra("com.mivorio.dev442089.app508799.extra.TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_ID");
        final Playlist p = playlist;
        // Only the latest request for another playlist is kept; a newer one replaces the old.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.TITLE");
            PendingIntent loadIntent =
                    intent.getParcelableExtra("com.mivorio.dev442089.app508799.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, so a later load of that playlist
                    // does not start it.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (p == null)
            return;

        final AudioItem item = index >= 0 ? p.getItem(index) : p.getCurrentItem();
        if (item == null)
            return;
        // Stopping clears the current item, so the same item is playing, preparing or paused
        if (item.isSameAs(currentItem)) {
            if (playbackState == PlaybackState.Paused)
                resume(intent);
            return;
        }
        // Index -1 leaves the playlist's current index unchanged.
        if (index >= 0)
            p.setCurrentIndex(index);
        playItem(item);
    }

    int getServiceType() {
        return 0;
    }

    /**
     * The id of the notification the service shows in the foreground.
     */
    int getNotificationId() {
        return 1;
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusHandler != null) {
            final boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                abandoned = focusHandler.abandonFocusWithRequest(getAudioFocusRequest());
            else
                abandoned = focusHandler.abandonFocus();
            // The focus state changes only when the audio manager accepts the request.
            if (abandoned)
                focusState = FocusState.NoFocus;
        }
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && focusHandler != null) {
            final boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                granted = focusHandler.requestFocusWithRequest(getAudioFocusRequest());
            else
                granted = focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted)
                focusState = FocusState.Focused;
        }
    }

    AudioFocusRequest getAudioFocusRequest() {
        // The same object must be used to request and to abandon focus
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHandler)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Focus lost for good or for a while pauses; a loss that allows ducking plays quieter.
     */
    void onAudioFocusChanged(FocusState state) {
        focusState = state;
        if (state == FocusState.NoFocus) {
            pauseIfPlaying();
        } else if (playerControl != null) {
            // Ducking plays at 20% volume; regaining focus restores full volume.
            playerControl.setVolume(state == FocusState.NoFocusCanDuck ? 0.2f : 1.0f);
        }
    }

    protected AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Called when a prepared track knows its duration, or with the message of an error.
     */
    protected void onTrackProgress(String errorMessage, long duration) {
    }

    /**
     * Called once a track's source is set, with null, or with the message of the failure.
     */
    protected void onTrackLoaded(String errorMessage) {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * The playlist takes the state before the broadcast, so receivers read the new one.
     */
    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        final Playlist p = playlist;
        if (p != null)
            p.playbackState = state;
        if (state == PlaybackState.Playing) {
            // Only Playing is written to the cache here; the other states are stored with their
            // position elsewhere.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && currentItem.uri.length() > 0)
                cache.setItemState(currentItem.uri,
                        streaming ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
        }

        Intent intent = new Intent("com.mivorio.dev442089.app508799.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev442089.app508799.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev442089.app508799.extra.PLAYER_TYPE", getServiceType());
        broadcast(intent);

        Intent textIntent = new Intent("com.mivorio.dev442089.app508799.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.mivorio.dev442089.app508799.extra.NOW_PLAYING_TEXT",
                state == PlaybackState.Stopped ? "" : getTrackTitle());
        broadcast(textIntent);
    }

    protected void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Applies the playback state to the player and the notification: playing starts the player
     * in the foreground, paused pauses it, stopped takes the notification away.
     */
    protected void updateNotificationState() {
        final PlayerAction player = playerControl;
        if (playbackState == PlaybackState.Playing) {
            requestAudioFocus();
            if (player != null && player.supportsCommand(PlayerAction.PlayerCommand.START)) {
                player.setVolume(focusState == FocusState.NoFocusCanDuck ? 0.2f : 1.0f);
                player.start();
            }
            // Playing runs as a foreground service with an ongoing notification.
            startForeground(getNotificationId(), buildNotification());
        } else if (playbackState == PlaybackState.Paused) {
            if (player != null && player.supportsCommand(PlayerAction.PlayerCommand.PAUSE))
                player.pause();
            // false keeps the notification shown while paused; the stop branch below removes it.
            stopForeground(false);
        } else if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    /**
     * A pause while stopped only repeats the stopped state, unless it is to be ignored.
     */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Stopped) {
            // The Stopped state is broadcast again, so receivers that asked to pause learn that
            // nothing plays.
            if (!ignoreIfStopped)
                setPlaybackState(PlaybackState.Stopped);
            return;
        }
        if (playbackState == PlaybackState.Paused)
            return;
        // A track paused while preparing has no position yet
        final int position = getCurrentPosition();
        // -1 means no position is known yet, so the cache keeps the earlier one.
        if (position >= 0)
            storeItemState(position, CacheItem.CacheItemState.PAUSED);
        setPlaybackState(PlaybackState.Paused);
        setNotificationText(getTrackTitle());
        updateNotificationState();
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    /**
     * Goes on with a paused track; one paused while preparing is started once prepared.
     */
    void resume(Intent intent) {
        if (playbackState != PlaybackState.Paused)
            return;
        final PlayerAction player = playerControl;
        if (player != null && player.supportsCommand(PlayerAction.PlayerCommand.START)) {
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotificationState();
        } else {
            // Preparing lets onPrepared start the track, since onPrepared returns early only for
            // Paused.
            setPlaybackState(PlaybackState.Preparing);
        }
        onPlaybackResumed();
    }

    void skipTrack() {
        final Playlist p = playlist;
        if (p == null)
            return;
        p.next(Playlist.AdvanceSource.MANUAL);
        playCurrentItem(p);
    }

    void rewindTrack() {
        final Playlist p = playlist;
        if (p == null)
            return;
        p.previous();
        playCurrentItem(p);
    }

    /**
     * Releases the player and leaves the foreground; the service ends once no screen is bound.
     */
    void stopPlayback() {
        if (playbackState != PlaybackState.Stopped)
            storeItemState(Math.max(getCurrentPosition(), 0), CacheItem.CacheItemState.STOPPED);
        releasePlayer();
        // Clearing the item lets play() start the same item fresh instead of treating it as
        // already playing.
        currentItem = AudioItem.empty();
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        updateNotificationState();
        abandonAudioFocus();
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Plays the intent's data uri as a stream of its own, outside the playlist.
     */
    void loadUrl(Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null)
            playItem(new AudioItem("", "", uri.toString(), AudioItem.TrackType.URL, "", "", ""));
    }

    private void playCurrentItem(Playlist p) {
        final AudioItem item = p.getCurrentItem();
        if (item == null)
            stopPlayback();
        else
            playItem(item);
    }

    /**
     * Prepares a new player for the item: an asset through its file descriptor, a pinned cached
     * file from its path, anything else streamed from its uri.
     */
    private void playItem(AudioItem item) {
        // The old player is released first, so only one MediaPlayer is alive at a time.
        releasePlayer();
        currentItem = item;
        streaming = false;

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        final PlayerAction player = new PlayerAction(mediaPlayer);
        player.setListeners(this, this, this);
        playerControl = player;

        // Preparing is set before the source is loaded, so a pause that arrives now is kept by
        // onPrepared.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent("com.mivorio.dev442089.app508799.broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                final Playlist p = playlist;
                final String folder = p != null ? p.folder : "";
                // Assets are looked up under the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The cached copy is played only if the cache has one for this uri and its file is
                // still on disk. Otherwise the uri is streamed, and Playing is stored as
                // STREAMING.
                if (cache != null && cache.hasCachedFile(item.uri)
                        && new File(cache.getFilePath(item.uri)).exists()) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            reportError(getString(R.string.error_unable_to_play, getTrackTitle()));
            onTrackLoaded(e.getMessage());
            return;
        }
        onTrackLoaded(null);
        // onPrepared is called when preparation finishes, and starts the track there.
        player.prepareAsync();
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A loaded playlist that no request is waiting for is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
            return;
        pendingPlaylistId = null;

        // The list may have changed since the request: the title finds the item again
        int index = pendingTrackIndex;
        final AudioItem requested = loaded.getItem(index);
        // If index 3 was asked for with title "B" and "B" now sits at 5, index 5 is played. With
        // no match, the index is kept as it was.
        if (pendingTitle != null && (requested == null || !pendingTitle.equals(requested.title))) {
            for (int i = 0; i < loaded.size(); ++i) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // setPlaylist stops whatever plays if the loaded playlist is a different one.
        setPlaylist(loaded);
        // An invalid index leaves the playlist's own current item to be played.
        if (loaded.isValidIndex(index))
            loaded.setCurrentIndex(index);
        final AudioItem item = loaded.getCurrentItem();
        if (item != null)
            playItem(item);
    }

    private void reportError(String message) {
        Intent intent = new Intent("com.mivorio.dev442089.app508799.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE", message);
        broadcast(intent);
        // Duration -1 goes with the error message.
        onTrackProgress(message, -1);
        stopPlayback();
    }

    /**
     * Keeps the item's position and state in the cache, so it can be resumed later.
     */
    private void storeItemState(int position, CacheItem.CacheItemState state) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && currentItem.uri.length() > 0)
            cache.setItemIntState(currentItem.uri, position, state);
    }

    private void releasePlayer() {
        final PlayerAction player = playerControl;
        // The field is cleared before release, so other threads do not see a released player.
        playerControl = null;
        if (player != null)
            player.release();
    }

    private Notification buildNotification() {
        final Playlist p = playlist;
        Intent intent = new Intent();
        // The playlist id is used as the class name of the activity the notification opens.
        if (p != null && p.id.length() > 0)
            intent.setClassName(this, p.id);
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters list that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
