/*
 * Builds ExoPlayer renderers for a single URL. requestRenderers sets up an allocator, a URI data
 * source and an extractor sample source. buildRenderers then attaches video, audio and EIA-608
 * caption renderers to that one source and hands them to the listener. No state is kept between
 * requests, so each call builds a fresh pipeline.
 */
package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

class CYIDefaultRendererBuilder implements CYIAbstractRendererBuilder {

    /**
     * Each allocation is 64 KiB (65,536 bytes), and the buffer size requested from the sample
     * source is this times BUFFER_SEGMENT_COUNT.
     */
    static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * 256 segments of 64 KiB give a requested buffer of 16,777,216 bytes (16 MiB) for the
     * extractor sample source.
     */
    static final int BUFFER_SEGMENT_COUNT = 256;

    Context context;
    CYIAbstractRendererBuilder.Listener listener;
    private MediaCodecVideoTrackRenderer.EventListener videoTrackListener;
    Handler mainHandler;
    String userAgent;
    private TextRenderer textRenderer;

    CYIDefaultRendererBuilder(
            Context context,
            String userAgent,
            Handler mainHandler,
            CYIAbstractRendererBuilder.Listener listener,
            MediaCodecVideoTrackRenderer.EventListener videoTrackListener,
            TextRenderer textRenderer)
    {
        this.context = context;
        this.userAgent = userAgent;
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.videoTrackListener = videoTrackListener;
        this.textRenderer = textRenderer;
    }

    @Override
    public void requestRenderers(String URLString) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // No transfer listener is given, and the final true lets redirects change protocol, such
        // as from http to https.
        DataSource dataSource = new DefaultUriDataSource(context, null, userAgent, true);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                Uri.parse(URLString), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        buildRenderers(sampleSource);
    }

    /**
     * Builds the three renderers on one sample source and passes them to the listener.
     */
    void buildRenderers(SampleSource sampleSource) {
        // Video is scaled to fit the surface, and size and dropped-frame events go to
        // videoTrackListener through mainHandler.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                0, mainHandler, videoTrackListener, -1);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        // Captions are decoded from the same sample source and delivered to textRenderer on
        // mainHandler's looper, which is the main looper when built by CYIExoPlayer.
        TrackRenderer textTrackRenderer = new Eia608TrackRenderer(sampleSource, textRenderer, mainHandler.getLooper());
        // Called synchronously on the caller's thread, so from requestRenderers above the player is
        // prepared before it returns.
        listener.onRenderersAvailable(videoRenderer, audioRenderer, textTrackRenderer);
    }
}
