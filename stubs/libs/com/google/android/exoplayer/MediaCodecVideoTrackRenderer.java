// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer), a media player that no registry
// here serves. It decodes nothing: it keeps the player's state and reads the media facts that
// the input itself gives.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

/**
 * Holds the surface it is sent and tells its listener the video size that the source gives.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
	public interface EventListener {
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
		void onDrawnToSurface(Surface surface);
		void onDroppedFrames(int count, long elapsed);
		void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);
		void onCryptoError(MediaCodec.CryptoException e);
		void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
	}

	public static final int MSG_SET_SURFACE = 1;

	private final Handler eventHandler;
	private final EventListener eventListener;
	private Surface surface;

	public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
			int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
			int maxDroppedFrameCountToNotify) {
		super(source);
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	protected void onPrepared() {
		final int width = source.getVideoWidth();
		final int height = source.getVideoHeight();
		if (width > 0 && height > 0 && eventHandler != null && eventListener != null) {
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					eventListener.onVideoSizeChanged(width, height, 0, 1f);
				}
			});
		}
	}

	@Override
	public void handleMessage(int messageType, Object message) {
		if (messageType == MSG_SET_SURFACE) {
			surface = (Surface) message;
		}
	}
}
