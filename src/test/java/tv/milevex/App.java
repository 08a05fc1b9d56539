/*
 * Test fixture. Each App resets LibCfl, then builds and starts CFLActivity through Robolectric,
 * from a saved Bundle when one is given. It lets a test act as the host: child finds views in the
 * main layout, surface fires the surface callbacks, and idle, await and awaitCall advance the main
 * looper while the engine thread runs.
 */
package tv.milevex;

import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.milevex.cfl.CFLActivity;
import tv.milevex.youiengine.CYISurfaceView;
import tv.milevex.youiengine.LibCfl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CFLActivity launched by Robolectric with a new engine stand-in; the test plays the host.
 */
public class App {
	public final ActivityController<CFLActivity> controller;
	public final CFLActivity activity;

	public App(Bundle savedState) {
		LibCfl.reset();
		ActivityController<CFLActivity> built = Robolectric.buildActivity(CFLActivity.class);
		// A null state takes the plain setup, so the activity sees the same null it gets on a
		// first launch.
		controller = savedState == null ? built.setup() : built.setup(savedState);
		activity = controller.get();
	}

	public App() {
		this(null);
	}

	/**
	 * Searches only the direct children of the main layout and returns the first instance of type,
	 * or null when none matches.
	 */
	public <T extends View> T child(Class<T> type) {
		for (int i = 0; i < activity.getMainLayout().getChildCount(); i++) {
			if (type.isInstance(activity.getMainLayout().getChildAt(i))) {
				return type.cast(activity.getMainLayout().getChildAt(i));
			}
		}
		return null;
	}

	public void surface(boolean created) {
		// Throws a NullPointerException if the main layout holds no CYISurfaceView.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(child(CYISurfaceView.class)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	public void close() {
		controller.pause().stop().destroy();
		// The surface goes away only after destroy, as the host would do it, so the callbacks
		// still run once the activity has finished.
		surface(false);
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Lets the main looper and the other threads run until the condition holds.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks before each 10 ms sleep-and-idle round, for at most 10000 ms, then asserts once
		// more, so a condition still false at the end fails the test instead of hanging it.
		for (int waited = 0; waited < 10000 && !condition.getAsBoolean(); waited += 10) {
			Thread.sleep(10);
			idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static void awaitCall(String call) throws InterruptedException {
		await(() -> LibCfl.calls.contains(call));
	}
}
