/*
 * Exercises CYIExoPlayer against playlists written to a temporary folder and checks what it
 * reports to the engine through LibCfl.calls, the recorded native callbacks. Each test prepares a
 * file URL, waits until a ready or error callback is recorded, then checks duration, seeking,
 * track choice, activity pause and resume, and error messages. The player is built with 7, which
 * the expected callbacks carry as their first argument. The App is closed after every test.
 */
package tv.milevex.youiengine.player;

import android.widget.AbsoluteLayout;

import com.google.android.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import tv.milevex.App;
import tv.milevex.youiengine.LibCfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CYIExoPlayerTest {
	/**
	 * Type codes handed to _prepareVideo: the playlists use 0 and the progressive file uses 3.
	 */
	private static final int HLS = 0;
	private static final int OTHER = 3;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final App app = new App();
	private final CYIExoPlayer player = new CYIExoPlayer(app.activity, 7);

	@After
	public void close() {
		app.close();
	}

	/**
	 * Returns a file: URI, so relative names inside a playlist resolve against this folder; a
	 * variant such as media.m3u8 must be written before its master is prepared.
	 */
	private String file(String name, String... lines) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		return file.toURI().toString();
	}

	private void prepare(String url, int type) throws Exception {
		player._prepareVideo(url, type);
		// Listeners hear state changes in posted messages, so this waits for state 4 with
		// playWhenReady false, or for any recorded call naming an error.
		App.await(() -> LibCfl.calls.contains("nativeOnPlayerStateChanged(7, false, 4)") || LibCfl.calls.toString().contains("Error"));
	}

	@Test
	public void hlsPlaylistGivesDurationTracksAndSize() throws Exception {
		// The segments add to 10.0 + 5.5 = 15.5 s, and #EXT-X-ENDLIST makes that known, so the
		// duration is 15500 ms.
		file("media.m3u8", "#EXTM3U", "#EXT-X-TARGETDURATION:10", "#EXTINF:10.0,", "a.ts", "#EXTINF:5.5,", "b.ts", "#EXT-X-ENDLIST");
		prepare(file("master.m3u8", "#EXTM3U",
				"#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",NAME=\"English\",URI=\"en.m3u8\"",
				"#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",NAME=\"French\",URI=\"fr.m3u8\"",
				"#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720,AUDIO=\"aac\"", "media.m3u8",
				"#EXT-X-STREAM-INF:BANDWIDTH=640000,RESOLUTION=640x360,AUDIO=\"aac\"", "low.m3u8"), HLS);
		assertTrue(LibCfl.calls.contains("nativeOnPlayerStateChanged(7, false, 2)"));
		assertTrue(LibCfl.calls.contains("nativeOnVideoSizeChanged(7, 1280, 720)"));
		assertEquals(15500, player._getVideoDuration());
		// Seeks are clamped to the duration: 90000 gives 15500 and -5 gives 0.
		player._seek(90000);
		assertEquals(15500, player._getCurrentTime());
		player._seek(-5);
		assertEquals(0, player._getCurrentTime());

		// Two #EXT-X-MEDIA audio lines give two tracks, so index 2 is refused and track 1 stays
		// active.
		assertEquals(2, player._getAudioTrackCount());
		assertTrue(player._selectAudioTrack(1));
		assertFalse(player._selectAudioTrack(2));
		assertEquals(1, player._getActiveAudioTrack());

		// The private player is read by reflection; renderer 2 is the one the captions switch
		// selects, track 0 when on and -1 when off.
		ExoPlayer exoPlayer = ReflectionHelpers.getField(player, "exoPlayer");
		player._setClosedCaptionsEnabled(true);
		assertEquals(0, exoPlayer.getSelectedTrack(2));
		player._setClosedCaptionsEnabled(false);
		assertEquals(-1, exoPlayer.getSelectedTrack(2));

		player._playVideo();
		// Runs the posted state change that now carries playWhenReady true.
		App.idle(0);
		assertTrue(LibCfl.calls.contains("nativeOnPlayerStateChanged(7, true, 4)"));
	}

	@Test
	public void activityPauseAndResumeKeepPositionAndTracksAndStopRemovesTheVideo() throws Exception {
		file("media.m3u8", "#EXTM3U", "#EXTINF:10.0,", "a.ts", "#EXT-X-ENDLIST");
		prepare(file("master.m3u8", "#EXTM3U", "#EXT-X-MEDIA:TYPE=AUDIO,URI=\"en.m3u8\"", "#EXT-X-MEDIA:TYPE=AUDIO,URI=\"fr.m3u8\"",
				"#EXT-X-STREAM-INF:BANDWIDTH=1280000", "media.m3u8"), HLS);
		player._seek(4000);
		player._selectAudioTrack(1);
		// Pausing takes the video layout out of the view tree and resuming puts it back with the
		// same position and audio track.
		app.controller.pause();
		assertNull(app.child(AbsoluteLayout.class));
		app.controller.resume();
		assertNotNull(app.child(AbsoluteLayout.class));
		assertEquals(4000, player._getCurrentTime());
		assertEquals(1, player._getActiveAudioTrack());

		player._stop();
		App.idle(0);
		assertNull(app.child(AbsoluteLayout.class));
		// Stopping removes the layout and reports state 1.
		assertTrue(LibCfl.calls.contains("nativeOnPlayerStateChanged(7, false, 1)"));
	}

	@Test
	public void liveOrProgressiveStreamsHaveNoDuration() throws Exception {
		// Without #EXT-X-ENDLIST the duration is unknown, which the player reports as 0.
		prepare(file("live.m3u8", "#EXTM3U", "#EXTINF:10.0,", "a.ts"), HLS);
		assertEquals(0, player._getVideoDuration());
		player._stop();
		LibCfl.calls.clear();
		// The progressive file is never read, so it has one audio track, no duration and no size
		// callback.
		prepare(file("video.mp4", "not read"), OTHER);
		assertEquals(0, player._getVideoDuration());
		assertEquals(1, player._getAudioTrackCount());
		assertFalse(LibCfl.calls.toString().contains("nativeOnVideoSizeChanged"));
	}

	@Test
	public void playlistThatCannotBeLoadedReachesTheEngineAsAnError() throws Exception {
		// A file that does not exist fails to load, and the message names its path.
		prepare(new File(folder.getRoot(), "missing.m3u8").toURI().toString(), HLS);
		assertTrue(LibCfl.calls.toString().contains("nativeOnPlayerError(7, " + folder.getRoot()));
		player._stop();
		LibCfl.calls.clear();
		prepare(file("page.html", "<html>"), HLS);
		assertTrue(LibCfl.calls.toString().contains("nativeOnPlayerError(7, Input does not start with the #EXTM3U header"));
	}
}
