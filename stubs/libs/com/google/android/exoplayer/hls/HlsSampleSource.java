// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

public final class HlsSampleSource implements SampleSource {
	private final HlsChunkSource chunkSource;

	public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
		this.chunkSource = chunkSource;
	}

	@Override
	public long getDurationUs() {
		return chunkSource.durationUs;
	}

	@Override
	public int getAudioTrackCount() {
		return chunkSource.playlist.audioTrackCount;
	}

	@Override
	public int getVideoWidth() {
		return chunkSource.playlist.width;
	}

	@Override
	public int getVideoHeight() {
		return chunkSource.playlist.height;
	}
}
