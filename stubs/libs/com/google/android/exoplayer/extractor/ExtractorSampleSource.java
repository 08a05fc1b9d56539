// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/**
 * A progressive stream. Nothing is read from it, so its duration and size are unknown and it has
 * one track of each kind.
 */
public final class ExtractorSampleSource implements SampleSource {
	public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
	}

	@Override
	public long getDurationUs() {
		return TrackRenderer.UNKNOWN_TIME_US;
	}

	@Override
	public int getAudioTrackCount() {
		return 1;
	}

	@Override
	public int getVideoWidth() {
		return 0;
	}

	@Override
	public int getVideoHeight() {
		return 0;
	}
}
