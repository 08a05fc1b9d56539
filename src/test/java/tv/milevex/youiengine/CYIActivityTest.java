/*
 * Checks CYIActivity's lifecycle. Pausing runs nativeOnPause and leaves the engine queue paused,
 * and resuming undoes both. Listeners hear each event in the order they were added, including one
 * that removes itself while it is told of the pause.
 */
package tv.milevex.youiengine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.milevex.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CYIActivityTest {
	private final App app = new App();
	private final List<String> heard = new ArrayList<String>();

	@After
	public void close() {
		app.close();
	}

	/**
	 * Records the name and the event in heard; with leavesOnPause, the listener removes itself
	 * inside onActivityPaused, while the activity is iterating its copy of the list.
	 */
	private CYIActivity.LifecycleListener listener(final String name, final boolean leavesOnPause) {
		return new CYIActivity.LifecycleListener() {
			@Override
			public void onActivityPaused() {
				heard.add(name + " paused");
				if (leavesOnPause) {
					app.activity.removeLifecycleListener(this);
				}
			}

			@Override
			public void onActivityResumed() {
				heard.add(name + " resumed");
			}
		};
	}

	@Test
	public void pauseWaitsForNativeOnPauseAndListenersHearPauseAndResume() {
		app.activity.addLifecycleListener(listener("leaving", true));
		app.activity.addLifecycleListener(listener("staying", false));
		app.surface(true);

		app.controller.pause();
		assertTrue(LibCfl.calls.contains("nativeOnPause()"));
		assertTrue(CYISurfaceView.isPaused());

		app.controller.resume();
		assertFalse(CYISurfaceView.isPaused());
		// The leaving listener hears its pause but not the resume, so a removal made inside a
		// callback takes effect from the next event.
		assertEquals("[leaving paused, staying paused, staying resumed]", heard.toString());
	}
}
