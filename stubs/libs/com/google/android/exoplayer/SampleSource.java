// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer;

/**
 * The media facts that the renderers read: what the input gives, or unknown.
 */
public interface SampleSource {
	/**
	 * The duration, or TrackRenderer.UNKNOWN_TIME_US.
	 */
	long getDurationUs();

	int getAudioTrackCount();

	/**
	 * The video size, or 0 where the input does not give it.
	 */
	int getVideoWidth();

	int getVideoHeight();
}
