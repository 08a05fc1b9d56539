// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.hls;

/**
 * What a playlist says. A master playlist names its first variant and gives the audio tracks and
 * the first variant's video size; a media playlist gives the duration.
 */
public final class HlsPlaylist {
	/**
	 * The first variant's URI as written, or null in a media playlist.
	 */
	public final String firstVariantUri;
	public final int audioTrackCount;
	public final int width;
	public final int height;
	/**
	 * The sum of the segments' durations, or TrackRenderer.UNKNOWN_TIME_US without #EXT-X-ENDLIST.
	 */
	public final long durationUs;

	HlsPlaylist(String firstVariantUri, int audioTrackCount, int width, int height, long durationUs) {
		this.firstVariantUri = firstVariantUri;
		this.audioTrackCount = audioTrackCount;
		this.width = width;
		this.height = height;
		this.durationUs = durationUs;
	}
}
