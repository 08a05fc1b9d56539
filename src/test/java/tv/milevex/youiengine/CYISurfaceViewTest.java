/*
 * Checks CYISurfaceView's static engine queue and its input forwarding. Each task records its name
 * in ran, with a suffix when it ran off the view's engine thread, so the assertions show both
 * order and thread. The queue tests depend on surface readiness, pause state and priority. The
 * input tests read only the LibCfl calls for key or touch events.
 */
package tv.milevex.youiengine;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import tv.milevex.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CYISurfaceViewTest {
	private final App app = new App();
	private final CYISurfaceView surfaceView = app.child(CYISurfaceView.class);
	/**
	 * Synchronized because tasks add to it on the engine thread while the test thread reads it.
	 */
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void close() {
		app.close();
	}

	private Runnable task(final String name) {
		return new Runnable() {
			@Override
			public void run() {
				// An empty suffix means the task ran on the engine thread.
				ran.add(name + (Thread.currentThread() == surfaceView.getThread() ? "" : " off the engine thread"));
			}
		};
	}

	private static List<String> calls(String name) {
		// Streams LibCfl.calls while holding its monitor, so a writer that locks the same list
		// cannot change it mid-stream.
		synchronized (LibCfl.calls) {
			return LibCfl.calls.stream().filter(call -> call.startsWith(name)).collect(Collectors.toList());
		}
	}

	@Test
	public void engineQueueRunsOnlyWhenReadyAndResumedHighPriorityFirst() throws Exception {
		CYISurfaceView.postToEngineQueue(task("normal"));
		// "normal" is posted before the surface is ready and "high" is posted after pausing; the
		// 300 ms sleeps show that neither runs while the surface is not ready or the queue is
		// paused, even once the surface is created.
		Thread.sleep(300);
		CYISurfaceView.pause();
		CYISurfaceView.postToEngineQueue(task("high"), CYISurfaceView.EnginePriority.High);
		app.surface(true);
		Thread.sleep(300);
		assertEquals("[]", ran.toString());

		CYISurfaceView.resume();
		App.await(() -> ran.size() == 2);
		// After the resume both tasks run, the high-priority one first even though it was posted
		// second.
		assertEquals("[high, normal]", ran.toString());

		// Each call returns once its runnable has run, however quickly the engine takes it.
		for (int i = 0; i < 1000; i++) {
			CYISurfaceView.processEngineQueue(task("waited"));
			// Counting the 2 earlier tasks, the i-th call leaves the size at 3 + i as soon as it
			// returns.
			assertEquals(3 + i, ran.size());
		}
		// A paused engine runs the runnable and stays paused.
		CYISurfaceView.pause();
		CYISurfaceView.processEngineQueue(task("waited while paused"));
		assertEquals("waited while paused", ran.get(ran.size() - 1));
		assertTrue(CYISurfaceView.isPaused());
	}

	@Test
	public void processEngineQueueWaitsForItsOwnRunnable() throws Exception {
		app.surface(true);
		// The engine thread, done with another runnable and with both queues empty, waits for this
		// thread's lock to tell so; that must not end the wait for the next runnable.
		synchronized (CYISurfaceView.mNotifyEmpty) {
			CYISurfaceView.postToEngineQueue(task("other"));
			// Waits until "other" has run and the engine thread is BLOCKED on the monitor this
			// thread holds, so the processed runnable meets exactly that state.
			App.await(() -> ran.contains("other") && surfaceView.getThread().getState() == Thread.State.BLOCKED);
			CYISurfaceView.processEngineQueue(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					ran.add("waited");
				}
			});
		}
		// "waited" is last, so processEngineQueue returned only after its own 200 ms runnable had
		// finished.
		assertEquals("[other, waited]", ran.toString());
	}

	@Test
	public void keysButBackReachTheEngine() {
		// A down reaches the focused surface view through the activity: key code 29, character 97,
		// action 0. B up with Shift gives 30, 66, action 1 and true in the first modifier place.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		app.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0, KeyEvent.META_SHIFT_ON));
		// Back down and up, sent straight to the view, add no nativeOnKeyEvent, as the expected
		// list shows.
		surfaceView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		surfaceView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("[nativeOnKeyEvent(29, 97, 0, false, false, false, false), nativeOnKeyEvent(30, 66, 1, true, false, false, false)]",
				calls("nativeOnKeyEvent").toString());
	}

	/**
	 * One pointer per x value, with ids counting up from 0, and every pointer at y = 5; the action
	 * may carry a pointer index in its high bits.
	 */
	private static MotionEvent touch(int action, float... pointerXs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerXs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerXs.length];
		for (int i = 0; i < pointerXs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointerXs[i];
			coords[i].y = 5;
		}
		return MotionEvent.obtain(0, 0, action, pointerXs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngine() {
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		// When pointer 1 goes down, only the new pointer is reported (20, 5, id 1, action 0),
		// while a move reports both pointers with action 2.
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20));
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11));
		assertEquals("[nativeOnTouchEvent(10.0, 5.0, 0, 0), nativeOnTouchEvent(20.0, 5.0, 1, 0), nativeOnTouchEvent(11.0, 5.0, 0, 2),"
				+ " nativeOnTouchEvent(21.0, 5.0, 1, 2), nativeOnTouchEvent(11.0, 5.0, 0, 1)]", calls("nativeOnTouchEvent").toString());
	}

	@Test
	public void singleTouchModeSendsPointerZeroOnly() {
		// With multi-touch off, the pointer-1 down and up are dropped and the move reports pointer
		// 0 alone.
		surfaceView.setMultiTouchEnabled(false);
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20));
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
		surfaceView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21));
		assertEquals("[nativeOnTouchEvent(11.0, 5.0, 0, 2)]", calls("nativeOnTouchEvent").toString());
	}
}
