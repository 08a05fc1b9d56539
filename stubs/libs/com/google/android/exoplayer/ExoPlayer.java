// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of its renderers. Listeners hear state changes in a post on the looper the
 * player was made on.
 */
public final class ExoPlayer {
	public interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPlayWhenReadyCommitted();
		void onPlayerError(ExoPlaybackException error);
	}

	/**
	 * A part of the player that can be sent messages, such as a renderer.
	 */
	public interface ExoPlayerComponent {
		void handleMessage(int messageType, Object message) throws ExoPlaybackException;
	}

	public static final class Factory {
		public static ExoPlayer newInstance(int rendererCount) {
			return new ExoPlayer(rendererCount);
		}
	}

	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;
	public static final long UNKNOWN_TIME = -1;

	private final Handler eventHandler;
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final int[] selectedTracks;
	private TrackRenderer[] renderers = new TrackRenderer[0];
	private boolean playWhenReady;
	private int playbackState = STATE_IDLE;
	private long positionMs;

	private ExoPlayer(int rendererCount) {
		Looper looper = Looper.myLooper();
		eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		selectedTracks = new int[rendererCount];
	}

	public void prepare(TrackRenderer... renderers) {
		this.renderers = renderers;
		setPlaybackState(STATE_PREPARING);
		for (TrackRenderer renderer : renderers) {
			renderer.onPrepared();
		}
		setPlaybackState(STATE_READY);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			setPlaybackState(playbackState);
		}
	}

	/**
	 * The longest renderer's duration in ms, or UNKNOWN_TIME when any renderer's is unknown.
	 */
	public long getDuration() {
		long durationUs = 0;
		for (TrackRenderer renderer : renderers) {
			long rendererDurationUs = renderer.getDurationUs();
			if (rendererDurationUs == TrackRenderer.UNKNOWN_TIME_US) {
				return UNKNOWN_TIME;
			}
			durationUs = Math.max(durationUs, rendererDurationUs);
		}
		return renderers.length == 0 ? UNKNOWN_TIME : durationUs / 1000;
	}

	public long getCurrentPosition() {
		return positionMs;
	}

	public void seekTo(long positionMs) {
		this.positionMs = positionMs;
	}

	public int getTrackCount(int rendererIndex) {
		return rendererIndex < renderers.length ? renderers[rendererIndex].getTrackCount() : 0;
	}

	public void setSelectedTrack(int rendererIndex, int trackIndex) {
		selectedTracks[rendererIndex] = trackIndex;
	}

	public int getSelectedTrack(int rendererIndex) {
		return selectedTracks[rendererIndex];
	}

	public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
		try {
			target.handleMessage(messageType, message);
		} catch (final ExoPlaybackException e) {
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onPlayerError(e);
					}
				}
			});
		}
	}

	public void stop() {
		setPlaybackState(STATE_IDLE);
	}

	public void release() {
		listeners.clear();
		renderers = new TrackRenderer[0];
		playbackState = STATE_IDLE;
	}

	private void setPlaybackState(final int state) {
		playbackState = state;
		final boolean playing = playWhenReady;
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onPlayerStateChanged(playing, state);
				}
			}
		});
	}
}
