/*
 * Drives an ExoPlayer instance for native code: the underscore-prefixed entry points prepare,
 * control, query and stop playback, and the inner listeners report state, errors and video size
 * back through JNI with the stored nativePointer. The view tree is an AbsoluteLayout holding a
 * FrameLayout with a SurfaceView and a SubtitleLayout on top; it is attached to the activity's
 * main layout only while a video is shown. View work and most player commands are posted to the UI
 * thread, while queries, seeking and stop call the player on the caller's thread. A lifecycle
 * listener saves position and tracks on pause, removes the views, and restores both on resume.
 */
package tv.milevex.youiengine.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.util.Util;

import java.util.Collections;
import java.util.List;

import tv.milevex.youiengine.CYIActivity;

public class CYIExoPlayer {

    private ExoPlayer exoPlayer;
    private CYIExoPlayerListener exoPlayerEventListener;
    private MediaCodecVideoTrackRenderer videoRenderer;

    /**
     * The indices follow the order (video, audio, text) in which onRenderersAvailable passes
     * renderers to prepare.
     */
    private static final int RENDERER_COUNT = 3;
    private static final int VIDEO_RENDERER_INDEX = 0;
    private static final int AUDIO_RENDERER_INDEX = 1;
    private static final int TEXT_RENDERER_INDEX = 2;

    private String userAgent;
    private AbsoluteLayout videoPositionParent;
    private FrameLayout videoAndSubtitleContainer;
    private SurfaceView surface;
    private SubtitleLayout subtitleLayout;
    private Handler mainHandler;

    private CYILifecycleListener lifecycleListener;
    private long nativePointer;
    /**
     * True only while the last reported playback state was STATE_PREPARING; onActivityPaused reads
     * it to decide whether to stop and rebuild.
     */
    private boolean inPreparePlayerState = false;
    /**
     * Set on pause when the player was still preparing, and cleared on resume after the player is
     * rebuilt from currentURL and currentVideoType.
     */
    private boolean shouldPrepareOnResume = false;
    /**
     * The position in milliseconds and the selected audio and text track indices are captured on
     * pause and reapplied on resume.
     */
    private long onResumeSeekTime;
    private int onResumeAudioTrack;
    private int onResumeTextTrack;

    private String currentURL;
    private int currentVideoType;

    private CYIActivity activity;
    private static final String LOG_TAG = "CYIExoPlayer";

    /**
     * The containers are built on the UI thread. Off that thread, this returns before they exist,
     * but their runnable is queued ahead of later ones, such as _prepareVideo's, which need them.
     */
    public CYIExoPlayer(CYIActivity activity, long nativePointer) {
        super();
        lifecycleListener = new CYILifecycleListener();
        this.activity = activity;
        this.nativePointer = nativePointer;
        userAgent = Util.getUserAgent(activity, "CYIExoPlayer");
        mainHandler = new Handler(Looper.getMainLooper());

        Runnable createUIViewRunnable = new Runnable() {
            @Override
            public void run() {
                videoPositionParent = new AbsoluteLayout(activity);
                videoPositionParent.setLayoutAnimation(null);

                videoAndSubtitleContainer = new FrameLayout(activity);

                videoAndSubtitleContainer.setLayoutAnimation(null);
                // Only the inner container is added here; videoPositionParent joins the activity's
                // main layout in createAndAttachSurface and leaves it in releaseSurface.
                videoPositionParent.addView(videoAndSubtitleContainer);
            }
        };

        activity.runOnUiThread(createUIViewRunnable);
    }
    
    /*** Internal Helpers ***/

    private void releaseSurface() {
        videoAndSubtitleContainer.removeView(surface);
        surface = null;

        videoAndSubtitleContainer.removeView(subtitleLayout);
        subtitleLayout = null;

        ViewGroup mainLayout = activity.getMainLayout();
        mainLayout.removeView(videoPositionParent);
    }

    /**
     * Must run on the UI thread. The surface is added before the subtitle layout so captions lie
     * above the video, and both fill the container that _setVideoRectangle positions.
     */
    private void createAndAttachSurface() {
        surface = new SurfaceView(activity);
        videoAndSubtitleContainer.addView(surface);

        ViewGroup mainLayout = activity.getMainLayout();
        mainLayout.addView(videoPositionParent);
        surface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        subtitleLayout = new SubtitleLayout(activity);
        subtitleLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoAndSubtitleContainer.addView(subtitleLayout);

        configureSubtitles();
    }

    private void configureSubtitles() {
        CaptionStyleCompat captionStyle;
        float fontScale;
        // CaptioningManager exists from API 19; for example, a user font scale of 1.5 makes the
        // text size 1.5 times SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION.
        if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Use the user's system caption settings where available
            CaptioningManager captioningManager = (CaptioningManager) activity.getSystemService(Context.CAPTIONING_SERVICE);
            captionStyle = CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
            fontScale = captioningManager.getFontScale();
        } else {
            captionStyle = CaptionStyleCompat.DEFAULT;
            fontScale = 1.0f;
        }
        subtitleLayout.setStyle(captionStyle);
        subtitleLayout.setFractionalTextSize(SubtitleLayout.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
    }

    /*** JNI Native Methods ***/

    native void nativeOnVideoSizeChanged(long nativePointer, int width, int height);

    native void nativeOnPlayerStateChanged(long nativePointer, boolean playWhenReady, int playbackState);

    native void nativeOnPlayerError(long nativePointer, String message);

    /*** Entry Points called from native code ***/

    private enum VideoType {
        HLS,
        SMOOTH_STREAMING,
        DASH,
        OTHER
    }

    /**
     * Maps the int from native code by ordinal: 0 HLS, 1 SMOOTH_STREAMING, 2 DASH, 3 OTHER; any
     * other value throws ArrayIndexOutOfBoundsException in createAndInitializeExoplayer.
     */
    static final VideoType[] videoTypeValues = VideoType.values();

    /**
     * Called from _prepareVideo's UI runnable and from onActivityResumed. Any previous player is
     * released and replaced. A fresh event listener is made before requestRenderers, because
     * CYIRendererListener adds it to the player. HLS uses CYIHLSRendererBuilder; every other type
     * uses the default extractor-based builder.
     */
    public void createAndInitializeExoplayer(String URLString, int videoTypeRequested) {
        VideoType videoType = videoTypeValues[videoTypeRequested];
        if (exoPlayer != null) {
            exoPlayer.release();
        }

        exoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        exoPlayerEventListener = new CYIExoPlayerListener();

        CYIAbstractRendererBuilder rendererBuilder;
        if (videoType == VideoType.HLS) {
            rendererBuilder = new CYIHLSRendererBuilder(activity, this.userAgent, mainHandler, new CYIRendererListener(), new CYIMediaCodecVideoListener(), new CYITextRenderer());
        } else {
            rendererBuilder = new CYIDefaultRendererBuilder(activity, this.userAgent, mainHandler, new CYIRendererListener(), new CYIMediaCodecVideoListener(), new CYITextRenderer());
        }
        rendererBuilder.requestRenderers(URLString);
    }

    /**
     * URL and type are stored so a rebuild on resume can reuse them. The surface must exist before
     * the player is built, since onRenderersAvailable only sends a surface and adds the event
     * listener when surface is non-null.
     */
    public void _prepareVideo(final String URLString, final int videoType) {
        currentURL = URLString;
        currentVideoType = videoType;
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        createAndAttachSurface();
                        createAndInitializeExoplayer(URLString, videoType);
                        activity.addLifecycleListener(lifecycleListener);
                    }
                }
        );
    }

    public void _playVideo() {
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        exoPlayer.setPlayWhenReady(true);
                    }
                }
        );
    }

    public void _pauseVideo() {
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        exoPlayer.setPlayWhenReady(false);
                    }
                }
        );
    }

    /**
     * AbsoluteLayout.LayoutParams takes width and height before x and y; for example, (10, 20,
     * 640, 360) places a 640x360 video with its top-left corner at (10, 20).
     */
    public void _setVideoRectangle(final int x, final int y, final int w, final int h) {
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        videoAndSubtitleContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
                    }
                }
        );
    }

    public long _getVideoDuration() {
        // An unknown duration is reported as 0, and _getCurrentTime likewise reports 0 while the
        // duration is unknown, even if the position advances.
        return exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) exoPlayer.getDuration();
    }

    public long _getCurrentTime() {
        return exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) exoPlayer.getCurrentPosition();
    }

    public void _seek(long seekTime) {
        // Clamps to [0, duration]: with a 60,000 ms duration, 75,000 becomes 60,000 and -5 becomes
        // 0; with an unknown duration every seek goes to 0.
        long duration = exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : exoPlayer.getDuration();
        seekTime = Math.min(Math.max(0, seekTime), duration);
        exoPlayer.seekTo(seekTime);
    }

    public int _getAudioTrackCount() {
        return exoPlayer.getTrackCount(AUDIO_RENDERER_INDEX);
    }

    public boolean _selectAudioTrack(int index) {
        int count = this._getAudioTrackCount();
        // Out-of-range indices leave the selection unchanged and return false; with 2 audio
        // tracks, index 2 is refused.
        if (index >= 0 && index < count) {
            exoPlayer.setSelectedTrack(AUDIO_RENDERER_INDEX, index);
            return true;
        }
        return false;
    }

    public int _getActiveAudioTrack() {
        int count = this._getAudioTrackCount();
        int selected = exoPlayer.getSelectedTrack(AUDIO_RENDERER_INDEX);
        // A disabled renderer's -1 passes through as is, and an index at or past the track count
        // is also reported as -1.
        if (selected >= count) {
            selected = -1;
        }
        return selected;
    }

    public void _setClosedCaptionsEnabled(final boolean enable) {
        this.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (subtitleLayout != null) {
                            // Clearing first removes any caption still on screen, which no later
                            // cue would replace once the track is disabled.
                            subtitleLayout.setCues(Collections.<Cue>emptyList());
                        }
                        // Enabling always picks the first text track; -1 disables the text
                        // renderer.
                        exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, enable ? 0 : -1);
                    }
                }
        );
    }

    /**
     * Stops without releasing the player, then on the UI thread ends lifecycle handling and
     * removes the views; a later _prepareVideo releases this player and builds a new one.
     */
    public void _stop() {
        exoPlayer.stop();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.removeLifecycleListener(lifecycleListener);
                        releaseSurface();
                    }
                }
        );
    }

    public void _cleanup() {
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }
    
    /*** ExoPlayer Internal Listeners ***/

    class CYITextRenderer implements TextRenderer {
        @Override
        public void onCues(List<Cue> cues) {
            // Cues can arrive after releaseSurface has cleared subtitleLayout, so they are dropped
            // while no layout is attached.
            if (subtitleLayout != null) {
                subtitleLayout.setCues(cues);
            }
        }
    }

    class CYIExoPlayerListener implements ExoPlayer.Listener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // This listener is only attached while a surface is, so states during a pause are
            // neither forwarded nor tracked.
            CYIExoPlayer.this.nativeOnPlayerStateChanged(nativePointer, playWhenReady, playbackState);

            if (playbackState == ExoPlayer.STATE_PREPARING) {
                inPreparePlayerState = true;
            } else {
                inPreparePlayerState = false;
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            CYIExoPlayer.this.nativeOnPlayerError(nativePointer, error.getMessage());
        }
    }

    class CYIRendererListener implements CYIAbstractRendererBuilder.Listener {

        @Override
        public void onRenderersAvailable(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer, TrackRenderer textRenderer) {
            CYIExoPlayer.this.videoRenderer = videoRenderer;

            // The order must match the index constants: video 0, audio 1, text 2.
            CYIExoPlayer.this.exoPlayer.prepare(videoRenderer, audioRenderer, textRenderer);

            if (surface != null) {
                // Gives the video renderer the current SurfaceView's surface; the event listener
                // is added in the same branch, so with no surface the player runs unobserved.
                CYIExoPlayer.this.exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface.getHolder().getSurface());
                CYIExoPlayer.this.exoPlayer.addListener(exoPlayerEventListener);
            }

            // Captions start disabled until _setClosedCaptionsEnabled(true) selects text track 0.
            exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, -1);
        }

        @Override
        public void onError(String errorString) {
            CYIExoPlayer.this.nativeOnPlayerError(CYIExoPlayer.this.nativePointer, errorString);
        }
    }

    /**
     * Only size changes reach native code; dropped frames are logged and the other events are
     * ignored.
     */
    class CYIMediaCodecVideoListener implements MediaCodecVideoTrackRenderer.EventListener {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
            CYIExoPlayer.this.nativeOnVideoSizeChanged(CYIExoPlayer.this.nativePointer, width, height);
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
        }

        @Override
        public void onDroppedFrames(int count, long elapsed) {
            Log.d(LOG_TAG, "Dropped " + count + " frames. Elapsed is " + elapsed);
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        }
    }

    class CYILifecycleListener implements CYIActivity.LifecycleListener {

        @Override
        public void onActivityPaused() {
            Log.d(LOG_TAG, "Activity is pausing. Pausing video and removing view from hierarchy.");
            // These are saved before the tracks are disabled below, because afterwards
            // getSelectedTrack would report -1.
            onResumeSeekTime = exoPlayer.getCurrentPosition();
            onResumeAudioTrack = exoPlayer.getSelectedTrack(AUDIO_RENDERER_INDEX);
            onResumeTextTrack = exoPlayer.getSelectedTrack(TEXT_RENDERER_INDEX);
            exoPlayer.setPlayWhenReady(false);
            // All three renderers are disabled before releaseSurface removes the SurfaceView the
            // video renderer draws to.
            exoPlayer.setSelectedTrack(VIDEO_RENDERER_INDEX, -1);
            exoPlayer.setSelectedTrack(AUDIO_RENDERER_INDEX, -1);
            exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, -1);
            releaseSurface();
            exoPlayer.removeListener(exoPlayerEventListener);

            // A player paused while preparing is stopped and rebuilt on resume instead of being
            // restored.
            if (inPreparePlayerState) {
                shouldPrepareOnResume = true;
                exoPlayer.stop();
            }
        }

        @Override
        public void onActivityResumed() {
            Log.d(LOG_TAG, "Activity is resuming. Re-creating surface and adding view to hierarchy. Video will remain paused.");
            // Playback stays paused, because onActivityPaused set playWhenReady to false; the new
            // SurfaceView's surface is sent to the video renderer below.
            createAndAttachSurface();
            if (exoPlayer != null) {
                exoPlayer.addListener(exoPlayerEventListener);
                exoPlayer.setSelectedTrack(VIDEO_RENDERER_INDEX, 0);
                exoPlayer.setSelectedTrack(AUDIO_RENDERER_INDEX, onResumeAudioTrack);
                exoPlayer.setSelectedTrack(TEXT_RENDERER_INDEX, onResumeTextTrack);
                exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface.getHolder().getSurface());
                exoPlayer.seekTo(onResumeSeekTime);
            }
            // The rebuild releases the stopped player and prepares a new one from the stored URL
            // and type, so the tracks and seek applied above were applied only to the old player.
            if (shouldPrepareOnResume) {
                shouldPrepareOnResume = false;
                createAndInitializeExoplayer(currentURL, currentVideoType);
            }
        }
    }
}
