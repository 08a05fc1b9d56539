// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {
	public static class DecoderInitializationException extends Exception {
	}

	protected MediaCodecTrackRenderer(SampleSource source) {
		super(source);
	}
}
