/*
 * Checks CFLActivity through App: what launch sets up, phone and tablet orientation, the splash
 * being removed at boot and the native splash following later, no boot poll left after an early
 * exit, recreation skipping the splash, the advertising ID without Play Services, and the forced
 * crash. Because close runs after every test, each test must leave app holding a live App.
 */
package tv.milevex.cfl;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Executors;

import tv.milevex.App;
import tv.milevex.youiengine.CYISurfaceView;
import tv.milevex.youiengine.LibCfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CFLActivityTest {
	private App app;

	@After
	public void close() {
		app.close();
	}

	@Test
	public void launchStartsServicesAndShowsSplashOverMainLayout() {
		app = new App();
		// Crash reporting is checked through the default uncaught exception handler that the
		// launch installs.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof Crashlytics);
		assertTrue(FacebookSdk.isInitialized());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
		// The surface starts ordered on top; the recreation test checks the opposite state.
		assertTrue(app.child(CYISurfaceView.class).isZOrderedOnTop());
		assertNotNull(LibCfl.webView);
		assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(0, app.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// The last child draws above the rest, so a visible RelativeLayout there is the splash
		// covering the main layout.
		View top = app.activity.getMainLayout().getChildAt(app.activity.getMainLayout().getChildCount() - 1);
		assertTrue(top instanceof RelativeLayout);
		assertEquals(View.VISIBLE, top.getVisibility());
		// Only the first two recorded calls are fixed: setup, then resume.
		assertEquals("[nativeSetup(), nativeOnResume()]", LibCfl.calls.subList(0, 2).toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletIsLockedToLandscape() {
		app = new App();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
	}

	@Test
	public void bootRemovesSplashThenStartsNativeSplash60msLater() {
		app = new App();
		app.surface(true);
		// An empty runnable on the engine queue returns only after the engine thread has taken it,
		// so the looper times below count from a booted engine.
		CYISurfaceView.processEngineQueue(() -> { });
		App.idle(15);
		assertNull(app.child(RelativeLayout.class));
		// With the splash gone by 15 ms, 15 + 59 = 74 ms leaves the native splash unstarted and
		// the 75th ms starts it, which is 60 ms after a removal at the 15 ms mark.
		App.idle(59);
		assertFalse(LibCfl.calls.contains("nativeSplashStart()"));
		App.idle(1);
		assertTrue(LibCfl.calls.contains("nativeSplashStart()"));
	}

	@Test
	public void leavingBeforeBootStopsTheBootPoll() {
		app = new App();
		app.close();
		App.idle(100);
		// A next scheduled time of zero means nothing is left queued on the main looper, so no
		// boot poll outlived the activity.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		app = new App(); // for close()
	}

	@Test
	public void recreationAfterBootShowsNoSplash() throws Exception {
		app = new App();
		app.surface(true);
		App.awaitCall("nativeSplashStart()");
		Bundle saved = new Bundle();
		// State saved after the native splash has started is passed to the next App's setup.
		app.controller.saveInstanceState(saved);
		app.close();

		app = new App(saved);
		assertNull(app.child(RelativeLayout.class));
		// Not ordered on top, so after recreation the surface sits below the other views.
		assertFalse(app.child(CYISurfaceView.class).isZOrderedOnTop());
	}

	@Test
	public void advertisingIdIsEmptyWithoutPlayServices() throws Exception {
		app = new App();
		// The ID is fetched on a separate single-thread executor rather than the main thread;
		// without Play Services it comes back empty, and a message is logged under the CFLActivity
		// tag.
		assertEquals("", Executors.newSingleThreadExecutor().submit(app.activity::getAdvertisingId).get());
		assertTrue(ShadowLog.getLogsForTag("CFLActivity").stream().anyMatch(log -> log.msg.contains("GPS not available")));
	}

	@Test
	public void forceCrashThrows() {
		app = new App();
		// forceCrash takes a null argument and throws a RuntimeException with this exact message.
		assertEquals("This is a crash", assertThrows(RuntimeException.class, () -> app.activity.forceCrash(null)).getMessage());
	}
}
