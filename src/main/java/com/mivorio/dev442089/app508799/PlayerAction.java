/*
 * Keeps a mirror of MediaPlayer's state beside the player so supportsCommand can answer from it
 * without calling the player. The mirror moves in two ways: the state-changing wrapper methods set
 * it right after the player call (for prepareAsync and release, right before it), and the
 * listeners installed by setListeners set it when the player reports prepared, completion or
 * error. Calls made on the MediaPlayer directly do not move the mirror.
 */
package com.mivorio.dev442089.app508799;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows the state it is in, so callers can ask whether a command is
 * legal before issuing it. The player's own callbacks move the tracked state, which is why the
 * listeners are set through this class.
 */
public final class PlayerAction {

    public enum PlayerCommand {
        SET_DATA_SOURCE,
        PREPARE,
        START,
        PAUSE,
        STOP,
        SEEK_TO,
        GET_POSITION,
        GET_DURATION,
        RESET,
        RELEASE
    }

    private enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR,
        END
    }

    private final MediaPlayer player;
    /**
     * Volatile so that a write made in a player callback is seen by a caller on another thread;
     * supportsCommand copies it once into a local so a single check sees one state.
     */
    private volatile PlayerState state = PlayerState.IDLE;

    public PlayerAction(MediaPlayer player) {
        this.player = player;
    }

    /**
     * True when the command is legal in the state the player is in now (MediaPlayer's state
     * diagram).
     */
    public boolean supportsCommand(PlayerCommand command) {
        final PlayerState current = state;
        switch (command) {
            case SET_DATA_SOURCE:
                return current == PlayerState.IDLE;
            case PREPARE:
                return current == PlayerState.INITIALIZED || current == PlayerState.STOPPED;
            case START:
            case SEEK_TO:
                return current == PlayerState.PREPARED || current == PlayerState.STARTED
                        || current == PlayerState.PAUSED || current == PlayerState.COMPLETED;
            case PAUSE:
                return current == PlayerState.STARTED || current == PlayerState.PAUSED;
            case STOP:
            case GET_DURATION:
                return current == PlayerState.PREPARED || current == PlayerState.STARTED
                        || current == PlayerState.PAUSED || current == PlayerState.STOPPED
                        || current == PlayerState.COMPLETED;
            // Allowed in every state except ERROR and END, including IDLE and PREPARING.
            case GET_POSITION:
                return current != PlayerState.ERROR && current != PlayerState.END;
            // Only RESET and RELEASE reach this branch; both stay allowed until release has moved
            // the state to END.
            default:
                return current != PlayerState.END;
        }
    }

    /**
     * The player reports to the given listeners after the tracked state has followed it.
     */
    public void setListeners(final MediaPlayer.OnPreparedListener preparedListener,
                             final MediaPlayer.OnCompletionListener completionListener,
                             final MediaPlayer.OnErrorListener errorListener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Set before the caller's listener runs, so that listener already sees START and
                // SEEK_TO as supported.
                state = PlayerState.PREPARED;
                preparedListener.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // After an error the player calls onCompletion only if onError returned false
                if (state != PlayerState.ERROR)
                    state = PlayerState.COMPLETED;
                completionListener.onCompletion(mediaPlayer);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Set before delegating, so the caller's listener already sees every command
                // refused except RESET and RELEASE.
                state = PlayerState.ERROR;
                return errorListener.onError(mediaPlayer, what, extra);
            }
        });
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        // Assigned only after the player call returns, so if setDataSource throws, the mirror
        // keeps its earlier state.
        state = PlayerState.INITIALIZED;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        player.setDataSource(fd, offset, length);
        state = PlayerState.INITIALIZED;
    }

    public void prepareAsync() {
        // Set before the call, so a supportsCommand check during the asynchronous preparation
        // already refuses START; onPrepared later moves it to PREPARED.
        state = PlayerState.PREPARING;
        player.prepareAsync();
    }

    public void start() {
        player.start();
        state = PlayerState.STARTED;
    }

    public void pause() {
        player.pause();
        state = PlayerState.PAUSED;
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void release() {
        // END is set before the player is released, so from then on supportsCommand refuses every
        // command.
        state = PlayerState.END;
        player.release();
    }
}
