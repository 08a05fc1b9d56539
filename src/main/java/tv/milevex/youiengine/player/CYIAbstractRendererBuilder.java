/*
 * Defines how renderer builders work: they build the video, audio and text renderers for a stream
 * URL and return them, or an error message, through a listener.
 */
package tv.milevex.youiengine.player;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

interface CYIAbstractRendererBuilder {
    public interface Listener {
        public void onRenderersAvailable(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, TrackRenderer textRenderer);
        public void onError(String errorString);
    }

    public void requestRenderers(String URLString);
}
