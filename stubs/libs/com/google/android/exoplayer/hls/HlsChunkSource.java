// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds the playlist. For a master playlist it reads the first variant's media playlist, whose
 * duration is the stream's; a variant that can't be read leaves the duration unknown.
 */
public class HlsChunkSource {
	public static final int ADAPTIVE_MODE_NONE = 0;
	public static final int ADAPTIVE_MODE_SPLICE = 1;

	final HlsPlaylist playlist;
	final long durationUs;

	public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
			BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
		this.playlist = playlist;
		long variantDurationUs = TrackRenderer.UNKNOWN_TIME_US;
		if (playlist.firstVariantUri == null) {
			variantDurationUs = playlist.durationUs;
		} else {
			try {
				String variantUrl = new URL(new URL(playlistUrl), playlist.firstVariantUri).toString();
				try (InputStream inputStream = dataSource.open(variantUrl)) {
					variantDurationUs = new HlsPlaylistParser().parse(variantUrl, inputStream).durationUs;
				}
			} catch (IOException e) {
				// The duration stays unknown.
			}
		}
		durationUs = variantDurationUs;
	}
}
