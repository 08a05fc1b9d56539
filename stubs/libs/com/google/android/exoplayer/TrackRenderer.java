// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer;

/**
 * Renders the tracks of one kind that its sample source holds.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
	public static final long UNKNOWN_TIME_US = -1;

	protected final SampleSource source;

	protected TrackRenderer(SampleSource source) {
		this.source = source;
	}

	protected int getTrackCount() {
		return 1;
	}

	protected long getDurationUs() {
		return source.getDurationUs();
	}

	/**
	 * Called by the player once it is prepared.
	 */
	protected void onPrepared() {
	}

	@Override
	public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
	}
}
