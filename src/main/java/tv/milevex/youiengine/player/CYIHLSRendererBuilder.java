package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Loads the HLS playlist first; the renderers are built once it has arrived, on the main looper.
 */
class CYIHLSRendererBuilder implements CYIAbstractRendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private Context context;
    private CYIAbstractRendererBuilder.Listener listener;
    private MediaCodecVideoTrackRenderer.EventListener videoTrackListener;
    private Handler mainHandler;
    private String userAgent;
    private TextRenderer textRenderer;
    private String URLString;

    CYIHLSRendererBuilder(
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
        this.URLString = URLString;
        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(
                URLString, new DefaultUriDataSource(context, userAgent), new HlsPlaylistParser());
        playlistFetcher.singleLoad(mainHandler.getLooper(), this);
    }

    @Override
    public void onSingleManifest(HlsPlaylist playlist) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent, true);
        HlsChunkSource chunkSource = new HlsChunkSource(
                dataSource, URLString, playlist, bandwidthMeter, null, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
        // All three renderers read their own tracks from this one sample source.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource,
                new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE)), BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                0, mainHandler, videoTrackListener, -1);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        TrackRenderer textTrackRenderer = new Eia608TrackRenderer(sampleSource, textRenderer, mainHandler.getLooper());
        listener.onRenderersAvailable(videoRenderer, audioRenderer, textTrackRenderer);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        listener.onError(e.getMessage());
    }
}
