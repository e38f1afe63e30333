/*
 * Drives AudioService under Robolectric, where the shadow MediaPlayer plays each registered data
 * source for a fixed length. Each test binds the service with a START intent and gives it a
 * three-item playlist: two asset tones around a URL. It then sends start commands and advances the
 * main looper so that players prepare, play and complete. A local-broadcast receiver turns every
 * broadcast into a string in events, so tests compare the order of state, text, track, position
 * and error broadcasts. The players list collects each MediaPlayer the service creates, and
 * player() reads the newest. Cache tests install an AudioCacheMap under the service's cache file
 * name, which tearDown clears.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService started and bound as the screens do. Robolectric's MediaPlayer stands for the
 * device: each data source is registered with what it holds (an asset by its offset in the apk).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcast names; the receiver drops it
     * plus "broadcast." to get the short action name.
     */
    static final String P = "com.mivorio.dev442089.app508799.";
    /**
     * Used only as a data source key: setUp registers media info for this exact string so the
     * shadow player can prepare it.
     */
    static final String URL = "http://127.0.0.1:8765/files/track1.mp3";
    /**
     * Length in ms of every registered source; advancing the looper by this much lets a started
     * track complete.
     */
    static final int DURATION = 2000;

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast received, in order, as the receiver formats it; tests clear it before the
     * step they check.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Filled by the shadow create listener in creation order, so the last entry is the player in
     * use and the size counts how many were made.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    ServiceController<? extends AudioService> controller;
    AudioService service;
    Playlist playlist;

    /**
     * Formats by the first extra present: a state gives action, state and player type (for example
     * "STATE_CHANGED:Playing:0"), else the now-playing text, else the error message, else the seek
     * position for POSITION_CHANGED, else the bare action; a missing int extra shows as -1.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            if (state != null)
                events.add(action + ":" + state + ":" + intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
            else if (text != null)
                events.add(action + ":" + text);
            else if (error != null)
                events.add(action + ":" + error);
            else if (action.equals("POSITION_CHANGED"))
                events.add(action + ":" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            else
                events.add(action);
        }
    };

    @Before
    public void setUp() throws IOException {
        setUp(AudioService.class);
    }

    /**
     * Takes the service class so a subclass can reuse this fixture; the transform, media info and
     * receiver are all set up before start so the first play finds them in place.
     */
    void setUp(Class<? extends AudioService> serviceClass) throws IOException {
        // Maps any file descriptor to "fd@" plus its start offset, so the source the service opens
        // for an asset equals the one assetSource builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String asset : new String[]{"tone_a.wav", "tone_c.wav"})
            ShadowMediaPlayer.addMediaInfo(assetSource(asset), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // An intent that carries the default category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Index 0 and 2 are asset tones, 1 is the URL; the type column decides whether the service
        // opens a descriptor or streams.
        playlist = new Playlist.PlaylistExpander(P + "Audio76545", "Test").addTracks(
                new String[]{"tone_a.wav", URL, "tone_c.wav"}, new String[]{"Tone A", "Track 1", "Tone C"},
                new String[]{"", "", ""}, new String[]{"asset", "url", "asset"}).build();
        start(serviceClass);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Clears the statically held cache map so a map installed by one test is not seen by the
        // next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Opens the asset the same way to read its start offset, giving the key the transform yields
     * for the service's descriptor.
     */
    DataSource assetSource(String asset) throws IOException {
        try (AssetFileDescriptor afd = context.getAssets().openFd(asset)) {
            return DataSource.toDataSource("fd@" + afd.getStartOffset());
        }
    }

    /** Binds as the screens do (their START intent) and hands the service the playlist. */
    void start(Class<? extends AudioService> serviceClass) {
        Intent bindIntent = new Intent(P + "audio.action.START", null, context, serviceClass);
        controller = Robolectric.buildService(serviceClass, bindIntent).create();
        // Reaches the service through the binder's reference, the instance the screens would
        // control.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bindIntent)).serviceRef.get();
        service.setPlaylist(playlist);
    }

    /** Sends an action to the service as started; index -1 sends no track index. */
    void send(String action, int index) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Delivers the intent to onStartCommand with flags 0 and start id 1; idle then runs the
        // callbacks the service posted to the main looper.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ShadowMediaPlayer player() {
        return shadowOf(players.get(players.size() - 1));
    }

    /**
     * Checks that the service state, the playlist index, the current item identity and the newest
     * player's shadow state all agree.
     */
    void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, playlist.getCurrentIndex());
        assertSame(playlist.getItem(index), service.getCurrentItem());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void playStartsTheIndexedItemAnAssetByItsDescriptorAUrlAsAStream() throws IOException {
        // Index 2 is an asset, so the player's source must equal assetSource's key and the service
        // is not streaming.
        send(service.getPlayAction(), 2);
        assertPlaying(2);
        assertEquals(assetSource("tone_c.wav"), player().getDataSource());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Preparing is broadcast before the track change, then Playing; each state is followed by
        // the now-playing text.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing:0", "NOW_PLAYING_TEXT_CHANGED:Tone C", "TRACK_CHANGED",
                "STATE_CHANGED:Playing:0", "NOW_PLAYING_TEXT_CHANGED:Tone C"), events);
        // Playing put the service in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Tone C", service.getTrackTitle());

        // Switching to the URL item creates a second player and ends the first.
        send(service.getPlayAction(), 1);
        assertPlaying(1);
        assertEquals(DataSource.toDataSource(URL), player().getDataSource());
        assertTrue(service.isStreaming());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // A play for the item that is playing changes nothing
        events.clear();
        send(service.getPlayAction(), 1);
        assertEquals(2, players.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void pauseThenPlayResumesTheSamePlayer() {
        send(service.getPlayAction(), 0);
        // Plays 300 ms first so the resumed position can be checked.
        advance(300);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Resuming reuses the paused player: still one player, position still 300.
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        assertEquals(1, players.size());
        assertEquals(300, service.getCurrentPosition());

        // A pause while stopped reports the stopped state, unless it is to be ignored
        send(service.getStopAction(), -1);
        events.clear();
        // With IGNORE_PAUSE_IF_STOPPED set, a pause while stopped sends no broadcast at all.
        controller.withIntent(new Intent(service.getPauseAction(), null, context, AudioService.class)
                .putExtra(P + "extra.IGNORE_PAUSE_IF_STOPPED", true)).startCommand(0, 1);
        idle();
        assertTrue(events.isEmpty());
        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED:Stopped:0", events.get(0));
    }

    @Test
    public void skipAndRewindFollowTheShuffleMode() {
        send(service.getPlayAction(), 0);
        send(service.getSkipAction(), -1);
        assertPlaying(1);
        // From 1, one rewind goes to 0 and the next wraps to the last index, 2.
        send(service.getRewindAction(), -1);
        send(service.getRewindAction(), -1);
        assertPlaying(2);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        HashSet<Integer> visited = new HashSet<>();
        // Three skips land on three different indexes and the third returns to 2, where play
        // stood, so the shuffled order runs through every item once.
        for (int i = 0; i < 3; i++) {
            send(service.getSkipAction(), -1);
            assertPlaying(playlist.getCurrentIndex());
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void completionAdvancesAsTheRepeatModeSays() {
        // Installed under the service's file name so the test can read what the service stores for
        // each item.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        send(service.getPlayAction(), 1);
        // Completing item 1 starts item 2; completing the last item in the default repeat mode
        // stops the service and sets the index to -1.
        advance(DURATION);
        assertPlaying(2);
        advance(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // a finished track starts again from its beginning
        assertEquals(0, cache.getItem("tone_c.wav").position);
        assertEquals(CacheItem.CacheItemState.STOPPED, cache.getItem("tone_c.wav").state);

        // ALL_TRACKS wraps from the last item to 0; ONE_TRACK then replays 0 on completion with a
        // newly created player.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        advance(DURATION);
        assertPlaying(0);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int created = players.size();
        advance(DURATION);
        assertPlaying(0);
        assertEquals(created + 1, players.size());
    }

    @Test
    public void stopReleasesThePlayerAndStops() {
        send(service.getPlayAction(), 0);
        events.clear();
        send(service.getStopAction(), -1);
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        // Stop sends the stopped state and an empty now-playing text; afterwards position and
        // duration read -1 and the current item is the shared empty item.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped:0", "NOW_PLAYING_TEXT_CHANGED:"), events);
        assertTrue(service.isStopped());
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void seekPositionsAndTheCachedPosition() {
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // Seeds the URL's entry at 700 ms, paused, which the service restores when that item
        // plays.
        cache.setItemIntState(URL, 700, CacheItem.CacheItemState.PAUSED);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        // The position the cache kept is restored, unless the screen asks for the start
        send(service.getPlayAction(), 1);
        assertEquals(700, service.getCurrentPosition());
        assertEquals(DURATION, service.getDuration());
        // Playing the URL marks its entry STREAMING; pausing writes the position and PAUSED, and
        // stopping writes STOPPED.
        assertEquals(CacheItem.CacheItemState.STREAMING, cache.getItem(URL).state);
        service.seekTo(1200);
        idle();
        assertEquals(1200, service.getCurrentPosition());
        assertTrue(events.contains("POSITION_CHANGED:1200"));
        send(service.getPauseAction(), -1);
        assertEquals(1200, cache.getItem(URL).position);
        assertEquals(CacheItem.CacheItemState.PAUSED, cache.getItem(URL).state);
        send(service.getStopAction(), -1);
        assertEquals(CacheItem.CacheItemState.STOPPED, cache.getItem(URL).state);
        // Clearing startPosition and turning restore off makes the next play start at 0 despite
        // the cached 1200.
        service.startPosition = 0;
        service.setRestorePosition(false);
        send(service.getPlayAction(), 1);
        assertEquals(0, service.getCurrentPosition());

        // A seek before the player is prepared is kept for the start
        send(service.getStopAction(), -1);
        // seekTo while stopped is kept and applied when the next item starts, even a different
        // one.
        service.seekTo(400);
        send(service.getPlayAction(), 0);
        assertEquals(400, service.getCurrentPosition());
    }

    @Test
    public void aPinnedCachedFileIsPlayedInsteadOfTheUrl() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(16, null);
        File file = new File(cache.getDirectory(), "track1.mp3");
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so either outcome passes.
        assertTrue(file.createNewFile() || file.exists());
        // The file name plus the set flag make the service open the local file instead of the URL:
        // not streaming, and the entry marked PLAYING.
        cache.setItemName(URL, "track1.mp3");
        cache.setItemFlag(URL, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // The local path needs its own media info for the shadow player to prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));

        send(service.getPlayAction(), 1);
        assertPlaying(1);
        assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheItemState.PLAYING, cache.getItem(URL).state);
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysOnceLoaded() throws InterruptedException {
        send(service.getPlayAction(), 0);
        // Targets the other screen's playlist manager; it travels inside the PLAY intent as a
        // PendingIntent.
        Intent loadIntent = new Intent(P + "Audio76558.PlaylistManager.action.LOAD").setClassName(context, P + "Audio76558_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio76558")
                .putExtra(P + "extra.TITLE", "Other 2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, loadIntent, 0));
        // The service starts the load intent and keeps playing the current item until the
        // requested list arrives.
        controller.withIntent(play).startCommand(0, 2);
        assertTrue(shadowOf(context).getNextStartedService().filterEquals(loadIntent));
        assertPlaying(0);

        // Loaded on a manager's thread; the list has changed, so the title finds the track
        Playlist other = new Playlist.PlaylistExpander(P + "Audio76558", "").addTracks(
                new String[]{"tone_c.wav", URL, "tone_a.wav"}, new String[]{"Other 1", "Other 3", "Other 2"},
                new String[]{"", "", ""}, new String[]{"asset", "url", "asset"}).build();
        // The first call passes the playlist already playing; only the second has the requested
        // id.
        Thread manager = new Thread(() -> {
            AudioService.onPlaylistLoaded(playlist);
            AudioService.onPlaylistLoaded(other);
        });
        manager.start();
        manager.join();
        idle();
        assertSame(other, service.getPlaylist());
        // The title "Other 2" is found at index 2 of the new list, not at the requested index 1.
        assertEquals(2, other.getCurrentIndex());
        assertSame(other.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The playlist that was playing is left marked Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void playerErrorsBroadcastErrorAndStop() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // Replaces the URL's info with one that raises an unknown error 500 ms in; advancing 600
        // ms passes that point.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), failing);
        send(service.getPlayAction(), 1);
        advance(600);
        assertTrue(events.contains("ERROR:Unable to play Track 1"));
        // The stopped state is the next-to-last broadcast.
        assertEquals("STATE_CHANGED:Stopped:0", events.get(events.size() - 2));
        assertEquals(ShadowMediaPlayer.State.END, player().getState());

        // A source the player refuses is reported the same way
        events.clear();
        // Makes setting this source throw, which the service reports with the same error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertTrue(events.contains("ERROR:Unable to play Track 1"));
        assertTrue(service.isStopped());
    }

    @Test
    public void anotherPlaylistStopsPlaybackTheSameOneKeepsIt() {
        send(service.getPlayAction(), 0);
        // A playlist with the same id keeps playback going even with other tracks; one with
        // another id stops it and marks the reloaded list Stopped.
        Playlist reloaded = new Playlist.PlaylistExpander(playlist.id, "").addTracks(
                new String[]{"tone_a.wav"}, new String[]{"Tone A"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(reloaded);
        assertTrue(service.isPlaying());
        service.setPlaylist(new Playlist.PlaylistExpander(P + "Audio76551", "").build());
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, reloaded.playbackState);
    }

    @Test
    public void focusLossPausesAndDuckingLowersTheVolume() {
        send(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2, gaining focus restores 1.0, and a full loss pauses.
        assertEquals(0.2f, player().getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player().getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());

        // Playing again asks for the focus again; stopping gives it back
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(FocusState.Focused, service.focusState);
        send(service.getStopAction(), -1);
        // Stopping abandons the focus request and drops the player control.
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertEquals(FocusState.NoFocus, service.focusState);
        assertNull(service.playerControl);
    }
}
