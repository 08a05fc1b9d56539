/*
 * Builds the renderers for an HLS stream in two steps. requestRenderers stores the URL and starts
 * a one-shot playlist load, and the fetcher answers on the main handler's looper. With a playlist,
 * onSingleManifest builds a chunk source and a sample source over a bandwidth-metered data source
 * and hands them to the inherited buildRenderers. With an error, only its message goes to the
 * listener. The stored URL is the one piece of state the request and the callback share.
 */
package tv.milevex.youiengine.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Loads the HLS playlist first; the renderers are built once it has arrived, on the main looper.
 */
class CYIHLSRendererBuilder extends CYIDefaultRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

    /**
     * Set by requestRenderers and read in onSingleManifest as the chunk source's base URL, so a
     * callback always uses the URL requested last.
     */
    private String URLString;

    CYIHLSRendererBuilder(
            Context context,
            String userAgent,
            Handler mainHandler,
            CYIAbstractRendererBuilder.Listener listener,
            MediaCodecVideoTrackRenderer.EventListener videoTrackListener,
            TextRenderer textRenderer)
    {
        super(context, userAgent, mainHandler, listener, videoTrackListener, textRenderer);
    }

    @Override
    public void requestRenderers(String URLString) {
        this.URLString = URLString;
        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(
                URLString, new DefaultUriDataSource(context, userAgent), new HlsPlaylistParser());
        // singleLoad calls onSingleManifest or onSingleManifestError on this looper, so the
        // renderers are built on the main handler's thread.
        playlistFetcher.singleLoad(mainHandler.getLooper(), this);
    }

    @Override
    public void onSingleManifest(HlsPlaylist playlist) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent, true);
        HlsChunkSource chunkSource = new HlsChunkSource(
                dataSource, URLString, playlist, bandwidthMeter, null, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource,
                new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE)), BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        buildRenderers(sampleSource);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        listener.onError(e.getMessage());
    }
}
