/*
 * Runs a soundboard's audio playback on top of AudioService, driven by intent actions.
 * onStartCommand compares each intent's action with the action strings and calls the matching
 * playback method. Audio focus is requested and abandoned through focusHandler, with a cached
 * AudioFocusRequest on Android O and later and the older call below that. A receiver registered in
 * onCreate and removed in onDestroy turns the noisy-audio broadcast into a pause intent sent
 * through onStartCommand.
 */
package com.mivorio.dev442089.app508799;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	protected final void onTrackProgress(String errorMessage, long duration) {

	}

	@Override
	final void play(Intent intent) {
		// Pressing play while a track is playing first seeks to 0 when the control supports
		// SEEK_TO; super.play then handles the intent.
		if (playbackState == PlaybackState.Playing) {
			if (playerControl != null) {
				if (playerControl.supportsCommand(PlayerAction.PlayerCommand.SEEK_TO)) {
					playerControl.seekTo(0);
				}
			}
		}
		super.play(intent);
	}

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	protected final void onTrackLoaded(String errorMessage) {

	}

	@Override
	public final String getPlayAction() {
		// The pause string is also written out literally in becomingNoisyReceiver, so the two must
		// stay identical for noisy-audio pauses to match in onStartCommand.
		return "com.mivorio.dev442089.app508799.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev442089.app508799.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev442089.app508799.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev442089.app508799.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev442089.app508799.soundboard.action.REWIND";
	}

	@Override
	final void abandonAudioFocus() {
		// focusState changes only when the handler reports success, so a failed abandon leaves it
		// Focused and a later call tries again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusHandler != null) {
				if (focusHandler.abandonFocusWithRequest(getAudioFocusRequest())) {
					focusState = FocusState.NoFocus;
				}
			}
		}
		else {
			if (focusState == FocusState.Focused && focusHandler != null) {
				if (focusHandler.abandonFocus()) {
					focusState = FocusState.NoFocus;
				}
			}
		}
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Skipped when focus is already held or no handler exists; below Android O a plain
			// AUDIOFOCUS_GAIN request is made instead of the request object.
			if (focusState != FocusState.Focused && focusHandler != null) {
				if (focusHandler.requestFocusWithRequest(getAudioFocusRequest())) {
					focusState = FocusState.Focused;
				}
			}
		}
		else {
			if (focusState != FocusState.Focused && focusHandler != null) {
				if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
					focusState = FocusState.Focused;
				}
			}
		}
	}

	protected AudioFocusRequest audioFocusRequest = null;
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so abandoning focus passes the same request object used to obtain
		// it; the cached request keeps whatever focusHandler was set at first build.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
														.setAudioAttributes(getAudioAttributes())
														.setAcceptsDelayedFocusGain(true)
														.setWillPauseWhenDucked(true)
														.setOnAudioFocusChangeListener(focusHandler)
														.build();
		}
		return audioFocusRequest;
	}

	/** Become Noisy Handler
	 * When the audio becomes 'noisy', i.e. I/O becomes unavailable, the broadcast `BroadcastReceiver`
	 * is notified via an `Intent`.
	 * */
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The pause intent is handed straight to onStartCommand in this process, with flags
			// and startId 0, rather than sent through the system.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("com.mivorio.dev442089.app508799.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev442089.app508799.extra.IGNORE_PAUSE_IF_STOPPED", true);

				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};


	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate() {
	   super.onCreate();
	   // Registered on the application context; any failure is swallowed so onCreate still
	   // completes.
	   try {
		   getApplicationContext().registerReceiver(becomingNoisyReceiver,
				  new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	   }
	   catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering throws if the receiver was never registered, as when registration
			// failed in onCreate; that exception is swallowed.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		}
		catch (Exception ignored) {}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Marks the track as playing and sets the notification to the track title followed by the
		// playing label in parentheses.
		this.setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		updateNotificationState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unknown actions do nothing, and START_NOT_STICKY is returned in every
		// case.
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause( true);
			} else if (getSkipAction().equals(action)) {
				skipTrack();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getRewindAction().equals(action)) {
				rewindTrack();
			} else if ("com.mivorio.dev442089.app508799.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.mivorio.dev442089.app508799.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev442089.app508799.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				// PLAY_IF_PAUSED is passed to resume along with the intent.
				resume(intent);
			}

		}

		// Don't restart the service if it's killed
		return START_NOT_STICKY;
	}

	/**
	 * These playback hooks are final and empty, so subclasses cannot add behaviour to them.
	 */
	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}
}
