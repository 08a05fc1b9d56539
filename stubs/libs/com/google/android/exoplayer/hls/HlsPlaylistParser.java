// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an M3U8 playlist, master or media.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
	private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

	@Override
	public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String line = reader.readLine();
		if (line == null || !line.trim().equals("#EXTM3U")) {
			throw new IOException("Input does not start with the #EXTM3U header: " + connectionUrl);
		}
		String firstVariantUri = null;
		boolean variantUriNext = false;
		int audioTrackCount = 0;
		int width = 0;
		int height = 0;
		long durationUs = 0;
		boolean ended = false;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				durationUs += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000000);
			} else if (line.equals("#EXT-X-ENDLIST")) {
				ended = true;
			} else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
				audioTrackCount++;
			} else if (line.startsWith("#EXT-X-STREAM-INF:") && firstVariantUri == null) {
				Matcher resolution = RESOLUTION.matcher(line);
				if (resolution.find()) {
					width = Integer.parseInt(resolution.group(1));
					height = Integer.parseInt(resolution.group(2));
				}
				variantUriNext = true;
			} else if (variantUriNext && !line.isEmpty() && !line.startsWith("#")) {
				firstVariantUri = line;
				variantUriNext = false;
			}
		}
		// Only the first variant's URI and size are kept, and the audio count is at least 1.
		// ExoPlayer's own parser instead returns either a master playlist listing every variant or
		// a media playlist listing its segments.
		return new HlsPlaylist(firstVariantUri, Math.max(1, audioTrackCount), width, height,
				ended ? durationUs : TrackRenderer.UNKNOWN_TIME_US);
	}
}
