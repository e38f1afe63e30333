/*
 * Wraps the system audio manager for the audio service in two ways: the listener-based request and
 * abandon calls, and the calls that take an AudioFocusRequest. In both, this handler is the
 * listener that the system calls back. Each focus code it receives becomes a FocusState passed to
 * the service's onAudioFocusChanged.
 */
package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the audio service and passes focus changes on to it.
 * Every call reports true only when the audio manager granted it.
 */
public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHandler(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    public boolean requestFocus(int gain) {
        // Registers this object as the listener, so later focus changes for the music stream
        // arrive in onAudioFocusChange; abandonFocus has to pass the same listener to release it.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocusWithRequest(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocusWithRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any other code is ignored, and the service keeps the focus state it had.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onAudioFocusChanged(FocusState.Focused);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onAudioFocusChanged(FocusState.NoFocusCanDuck);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onAudioFocusChanged(FocusState.NoFocus);
                break;
        }
    }
}
