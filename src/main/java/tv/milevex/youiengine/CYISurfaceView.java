package tv.milevex.youiengine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Surface for the engine. The update queues, pause state and thread are static, so all instances
 * share one engine thread.
 */
public class CYISurfaceView extends SurfaceView {
	/**
	 * Event type codes passed to nativeOnKeyEvent.
	 */
	private static final int YI_KEY_DOWN = 0;
	private static final int YI_KEY_UP = 1;
	private static final int YI_KEY_INPUT = 2;

	/**
	 * Touch action codes passed to nativeOnTouchEvent.
	 */
	private static final int YI_ACTION_DOWN = 0;
	private static final int YI_ACTION_UP = 1;
	private static final int YI_ACTION_MOVE = 2;

	private static final String LOG_TAG = "CYISurfaceView";

	/**
	 * This object indicates if the queue is currently empty
	 */
	static final Object mNotifyEmpty = new Object();

	/**
	 * Guards pause transitions and is the monitor the surface thread waits on while paused.
	 */
	static final Object mNotifyPaused = new Object();

	private static CYISurfaceThread mSurfaceThread;
	/**
	 * Volatile because isPaused and processEngineQueue read it without holding any lock.
	 */
	private static volatile boolean mPaused = false;
	/**
	 * High-priority runnables drain before any normal ones. Both deques are only changed under
	 * mUpdateQueueLock and have no size limit.
	 */
	private static Deque<Runnable> mUpdateQueue = new ArrayDeque<Runnable>();
	private static Deque<Runnable> mPriorityUpdateQueue = new ArrayDeque<Runnable>();

	private static Object mUpdateQueueLock = new Object();

	public static boolean isPaused() {
		return mPaused;
	}

	public CYISurfaceView(Context context) {
		super(context);
		initView(context, null, 0);
	}

	public CYISurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public CYISurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	/**
	 * Indicate that the engine is paused.
	 * @NOTE If we pause the engine, updates to the device should be minimized
	 * (e.g. do not post to the engine queue). The engine will remain paused until
	 * an activity handler calls {@link #resume()}.
	 */
	public static void pause() {
		// Signal that we're pausing to any waiting threads (setting true).
		// Otherwise, if the CYISurfaceThread is in the middle of the Runnable
		// loop, it will run the next queued Runnable with no regard to whether
		// it actually should.
		synchronized (mNotifyPaused) {
			// No notify is needed. The surface thread checks the flag before each runnable, so one
			// already running still finishes.
			mPaused = true;
		}
	}


	/**
	 * Indicate that the engine is resumed and allow queue processing to continue.
	 * This method should be called inside of the appropriate Activity resume 
	 * handler method to re-enable processing the engine thread's Runnables.
	 */
	public static void resume() {
		// Signal that we should resume to any waiting threads (stop waiting).
		synchronized (mNotifyPaused) {
			mPaused = false;
			// Wakes the surface thread blocked in run().
			mNotifyPaused.notifyAll();
		}
	}

	/**
	 * Performs the passed runnable on the surface thread.
	 * It is okay to run this when the engine is paused.
	 */
	public static void postToEngineQueue(Runnable run) {
		synchronized(mUpdateQueueLock) {
			// FIFO. Runnables posted while paused wait until resume.
			mUpdateQueue.add(run);
		}
	}

	/**
	 * Performs the passed runnable on the surface thread.
	 * It is okay to run this when the engine is paused.
	 */
	public static void postToEngineQueue(Runnable run, EnginePriority priority) {
		synchronized(mUpdateQueueLock) {
			// Anything other than High, including null, goes to the normal queue.
			if (priority == EnginePriority.High) {
				mPriorityUpdateQueue.add(run);
			} else {
				mUpdateQueue.add(run);
			}
		}
	}

	/**
	 * Performs the passed runnable on the surface thread, waiting for it to
	 * finish.
	 * If this is called from outside the engine queue, then temporarily resume
	 * the engine, post this runnable, then temporarily pause the engine again
	 * once it finishes.
	 * This should only be called from the UI/Main/Activity thread!
	 * This can block for significant amounts of time (if engine is busy, it
	 * needs to finish current loop first) so use this only when required.
	 * NOTE: If the surface isn't ready, the runnable is queued without waiting.
	 */
	public static void processEngineQueue(Runnable run) {
		// Keep track of our pause state before changing it. If we started in a
		// paused state, we will want to remain there once we're done.
		boolean oldPause = mPaused;

		// Check on whether the engine surface is ready. If at any point
		// we throw junk on the update queue but we can't get a display to
		// do anything, well, we're going to hose the engine.
		boolean isSurfaceReady = false;
		// Only when a thread is attached and reports a ready surface. Otherwise the call returns
		// right after posting.
		if ((mSurfaceThread != null) && mSurfaceThread.isSurfaceReady()) {
			isSurfaceReady = true;
		}

		// If the surface is ready we temporarily resume to process items in
		// the update queue, and pause again at the end if we started paused.
		if (isSurfaceReady && mPaused) {
			resume();
		}

		// Set on the engine thread once the runnable has run, so the wait below can tell a wake-up
		// for it from one for an earlier runnable.
		final boolean[] ran = {false};
		// Posting under mNotifyEmpty keeps the engine thread from notifying before the wait
		// below has begun.
		synchronized (mNotifyEmpty) {
			// NOTE: We may very well pause here and this Runnable might not get
			// processed for a while! Woot.
			postToEngineQueue(new Runnable() {
				@Override
				public void run() {
					run.run();
					ran[0] = true;
				}
			}, EnginePriority.High);

			// If the surface is ready then wait for the engine to process the
			// queue, otherwise return without waiting.
			if (isSurfaceReady) {
				// Wait until the engine has emptied its queues.
				try {
					// Wakes the next time the surface thread finds both queues empty after a
					// runnable, and waits again until that was after this one. That can be after
					// runnables other callers posted.
					while (!ran[0]) {
						mNotifyEmpty.wait();
					}
				} catch (InterruptedException e) {
					// After an interrupt the wait ends early, and the pause state is still restored.
					Log.e(LOG_TAG, "Interrupted during engine queue processing");
				}

				// Return the engine to its paused state if it started paused.
				if (oldPause) {
					// Only done on the ready path, since the not-ready path never resumed.
					pause();
				}
			}
		}
	}

	/**
	 * High runs before every queued Normal runnable.
	 */
	public enum EnginePriority {
		High,
		Normal;
	}


	// When true (the default) the engine receives every touch pointer
	// (multi-touch). When false, only the first pointer is sent.
	private boolean mMultiTouchEnabled = true;

	public void setMultiTouchEnabled(boolean enabled) {
		mMultiTouchEnabled = enabled;
	}

	public boolean isMultiTouchEnabled() {
		return mMultiTouchEnabled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// mSurfaceThread is static and must be set through setThread before any key or touch
		// event, or these calls throw NullPointerException.
		return mSurfaceThread.doKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mSurfaceThread.doKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		((CYIActivity) getContext()).onUserInteraction();
		return mSurfaceThread.doTouchEvent(event);
	}

	public CYISurfaceThread getThread() {
		return mSurfaceThread;
	}

	public void setThread(CYISurfaceThread surfaceThread) {
		mSurfaceThread = surfaceThread;
	}

	private void initView(Context context, AttributeSet attrs, int defStyle){
		// initialization
		setFocusable(true); // Make sure we get key events
	}

	native void nativeOnKeyEvent(int keyCode, int keyValue, int eventType, boolean isShiftPressed, boolean isAltPressed, boolean isCtrlPressed, boolean isMetaPressed);
	native void nativeOnTouchEvent(float touchedX, float touchedY, int pointerID, int action);



	/**
	 * Engine loop: it waits while paused, sleeps until the surface is ready, then runs at most one
	 * queued runnable per pass.
	 */
	public class CYISurfaceThread extends Thread {
		private volatile boolean mSurfaceThreadRunning = false;
		private volatile boolean mSurfaceReady = false;
		private Object mSurfaceReadyLock = new Object();


		public void run() {
			// setRunning(false) ends the loop only after the current pass. It does not wake a
			// thread waiting on pause.
			while(mSurfaceThreadRunning) { // Runs until thread goes away

				// Block while the engine is paused and only continue
				// processing the queue once we're resumed.
				synchronized (mNotifyPaused) {
					// A loop rather than an if, so the thread waits again when woken while still
					// paused.
					while (mPaused) {
						try {
							mNotifyPaused.wait();
						} catch (InterruptedException e) {
							Log.e(LOG_TAG, "Surface thread has been interrupted");
						}
					}
				}

				// Block until we're ready to process
				if (mSurfaceReady) {

					// Run the next Runnable in the queue (if necessary)
					runQueue();

				} else {
					// We're not ready to start updating the surface yet,
					// so wait before checking again.
					try {
						// Polls readiness every 200 ms until setSurfaceReady(true).
						Thread.sleep(200);
					}
					catch (InterruptedException e) {

					}
				}
			}
		}


		public boolean isSurfaceReady() {
			return mSurfaceReady;
		}

		public boolean isRunning() {
			return mSurfaceThreadRunning;
		}

		public void setRunning(boolean isRunning) {
			mSurfaceThreadRunning = isRunning;
		}

		public void setSurfaceReady(boolean isReady) {
			mSurfaceReady = isReady;
		}

		/**
		 * Back is never forwarded to the engine. Every key returns false, so the system also
		 * handles it.
		 */
		boolean doKeyDown(int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				onKeyEvent(keyCode, event, YI_KEY_DOWN);
				return false;
			} else {
				return false;
			}
		}

		boolean doKeyUp(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			} else {
				onKeyEvent(keyCode, event, YI_KEY_UP);
				return false;
			}
		}

		private void onKeyEvent(int keyCode, KeyEvent event, int eventType) {
			int metaState = event.getMetaState();
			// 0 for keys that produce no character.
			int keyValue = event.getUnicodeChar(metaState);

			boolean isShiftPressed = event.isShiftPressed();
			// Ctrl and Meta are always reported as not pressed.
			boolean isCtrlPressed = false;
			boolean isAltPressed = event.isAltPressed();
			boolean isMetaPressed = false;
			nativeOnKeyEvent(keyCode, keyValue, eventType, isShiftPressed, isAltPressed, isCtrlPressed, isMetaPressed);
		}

		public boolean doTouchEvent(MotionEvent event) {
			// We need multi-touch inputs
			int action = event.getActionMasked();
			float touched_y;
			float touched_x;
			int pointerID;

			switch(action){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					int index = event.getActionIndex();
					touched_x = event.getX(index);
					touched_y = event.getY(index);
					pointerID = event.getPointerId(index);
					// In single-touch mode only pointer id 0 is forwarded.
					if ((mMultiTouchEnabled && pointerID >= 0) || (!mMultiTouchEnabled && pointerID == 0)) {
						nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_DOWN);
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				// Outside and cancel reach the engine as up events.
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:{
					int index = event.getActionIndex();
					touched_x = event.getX(index);
					touched_y = event.getY(index);
					pointerID = event.getPointerId(index);
					if ((mMultiTouchEnabled && pointerID >= 0) || (!mMultiTouchEnabled && pointerID == 0)) {
						nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_UP);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:{
					int index;
					// If all touch support has been enabled then we want to send
					// move events for each of the individual touches (aka a full
					// multi-touch experience). Alternately, if we're running
					// in single-touch mode, we only send the first pointer's
					// move events.
					int pointerCount = event.getPointerCount();
					if (!mMultiTouchEnabled) {
						// Only process the first pointer in single-touch mode.
						pointerCount = 1;
					}
					// Example: three fingers in single-touch mode send only index 0.
					for(index = 0; index < pointerCount; index++){
						touched_x = event.getX(index);
						touched_y = event.getY(index);
						pointerID = event.getPointerId(index);
						nativeOnTouchEvent(touched_x, touched_y, pointerID, YI_ACTION_MOVE);
					}
					break;
				}
			}
			// Always report the event as handled
			return true;
		}

		private void runQueue() {
			// Sizes are read outside the lock as a quick check. The actual poll happens under the
			// lock.
			if(mUpdateQueue.size() > 0 || mPriorityUpdateQueue.size() > 0) {
				Runnable r;
				synchronized (mUpdateQueueLock) {
					r = mPriorityUpdateQueue.poll();
					if (r==null) {
						r = mUpdateQueue.poll();
					}
				}
				if (r!=null){
					// Runs outside the lock so the runnable can post to the queues itself.
					r.run();
				}
					// If there are currently no items in the queues, notify
					// the threads waiting on the mNotifyEmpty lock that the
					// queue is now empty.
					if (mPriorityUpdateQueue.size() == 0 && mUpdateQueue.size() == 0) {
						synchronized (mNotifyEmpty) {
							mNotifyEmpty.notifyAll();
						}
				}
			}
		}
	}
}
