/*
 * Runs SoundboardService on the AudioServiceTest rig: rig.setUp builds that service, and send,
 * assertPlaying, player, players and events are used to drive and watch it. The tests check which
 * actions it answers, that playing the current item again restarts it on the same player, and that
 * a noisy-output broadcast pauses it.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/**
 * SoundboardService on the rig of AudioServiceTest: its own actions drive the base service.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * The rig is used as a plain object, and its lifecycle is run by hand from setUp and tearDown.
     */
    private final AudioServiceTest rig = new AudioServiceTest();
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        rig.setUp(SoundboardService.class);
        service = rig.service;
    }

    @After
    public void tearDown() {
        rig.tearDown();
    }

    @Test
    public void soundboardActionsDrivePlayback() {
        // The base service's own PLAY action is not one this service answers, so it stays stopped.
        rig.send(AudioServiceTest.P + "audio.action.PLAY", 0);
        assertTrue(service.isStopped());

        rig.send(AudioServiceTest.P + "soundboard.action.PLAY", 0);
        rig.assertPlaying(0);
        assertTrue(rig.events.contains("STATE_CHANGED:Playing:1"));
        // Playback runs in the foreground with notification id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        rig.send(service.getPauseAction(), -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, rig.player().getState());
        rig.send(service.getPlayAction(), 0);
        rig.assertPlaying(0);
        // Resuming reuses the paused player and does not create a new one.
        assertEquals(1, rig.players.size());
        rig.send(service.getSkipAction(), -1);
        rig.assertPlaying(1);
        rig.send(service.getRewindAction(), -1);
        rig.assertPlaying(0);
        rig.send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(ShadowMediaPlayer.State.END, rig.player().getState());
    }

    @Test
    public void playOfThePlayingItemRestartsItFromTheStart() {
        rig.send(service.getPlayAction(), 2);
        // Moves the clock 800 ms into item 2, so the position reads 800.
        AudioServiceTest.advance(800);
        assertEquals(800, service.getCurrentPosition());
        rig.send(service.getPlayAction(), 2);
        rig.assertPlaying(2);
        // Playing the playing item again seeks back to 0 rather than going on from 800.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(1, rig.players.size());
    }

    @Test
    public void noisyOutputPausesPlayback() {
        rig.send(service.getPlayAction(), 0);
        // The system broadcast is sent on the context, and idle lets the service's receiver run
        // before the check.
        rig.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle();
        assertTrue(service.isPaused());
    }
}
