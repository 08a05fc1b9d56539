/*
 * Launches the app's launcher activity under Robolectric and creates its engine surface by hand.
 * It then waits up to ten seconds for the engine to be asked to start its splash, and prints the
 * main layout's children before and after, followed by every engine call LibCfl recorded.
 */
package tv.milevex.cfl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

import tv.milevex.youiengine.CYISurfaceView;
import tv.milevex.youiengine.LibCfl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android's launcher would, with the engine stand-in LibCfl,
 * and plays the host's part: it creates the engine's surface. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent's component, so the run follows whatever the
		// manifest names as launcher; the cast to CFLActivity below throws a ClassCastException if
		// that is another class.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		ViewGroup mainLayout = ((CFLActivity) controller.get()).getMainLayout();
		print("Main layout before boot:", mainLayout);

		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			if (mainLayout.getChildAt(i) instanceof CYISurfaceView) {
				// The fake holder runs no callbacks by itself, so each registered callback is told
				// surfaceCreated directly.
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CYISurfaceView) mainLayout.getChildAt(i)).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
					callback.surfaceCreated(holder);
				}
			}
		}
		// Polls every 20 ms for at most 10000 ms, and idles the main looper by the same 20 ms each
		// round so posted work runs. Printing goes ahead even if the call never came.
		for (int waited = 0; waited < 10000 && !LibCfl.calls.contains("nativeSplashStart()"); waited += 20) {
			Thread.sleep(20);
			shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		print("Main layout after boot:", mainLayout);
		System.out.println("The engine received:");
		for (String call : LibCfl.calls) {
			System.out.println("  " + call);
		}
		// Ends the lifecycle so the activity can stop its engine thread before the test returns.
		controller.pause().stop().destroy();
	}

	private static void print(String title, ViewGroup layout) {
		System.out.println(title);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			System.out.println("  " + child.getClass().getName() + (child.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
	}
}
