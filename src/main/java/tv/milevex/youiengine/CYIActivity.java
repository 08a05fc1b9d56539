package tv.milevex.youiengine;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that runs the engine: its main layout holds the engine's surface view and text field,
 * and it starts the engine thread and tells it of surface and lifecycle changes.
 */
public class CYIActivity extends Activity {
	/**
	 * Told of the activity's pause and resume, after the engine queue is resumed and before it is
	 * paused.
	 */
	public interface LifecycleListener {
		void onActivityPaused();
		void onActivityResumed();
	}

	private final List<LifecycleListener> mLifecycleListeners = new ArrayList<LifecycleListener>();
	private FrameLayout mMainLayout;
	private CYISurfaceView mSurfaceView;
	private CYISurfaceView.CYISurfaceThread mSurfaceThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainLayout = new FrameLayout(this);
		mSurfaceView = new CYISurfaceView(this);
		mSurfaceThread = mSurfaceView.new CYISurfaceThread();
		mSurfaceView.setThread(mSurfaceThread);
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceThread.setSurfaceReady(true);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceThread.setSurfaceReady(false);
			}
		});
		// The text field goes first so the surface view stays on top for touches.
		mMainLayout.addView(new CYIEditText(this, mSurfaceView));
		mMainLayout.addView(mSurfaceView);
		setContentView(mMainLayout);
		// Keys go to the focused view, so the surface view keeps focus in touch mode too.
		mSurfaceView.setFocusableInTouchMode(true);
		mSurfaceView.requestFocus();

		mSurfaceThread.setRunning(true);
		mSurfaceThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CYISurfaceView.resume();
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(mLifecycleListeners)) {
			listener.onActivityResumed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A copy, since a listener may remove itself while it is told.
		for (LifecycleListener listener : new ArrayList<LifecycleListener>(mLifecycleListeners)) {
			listener.onActivityPaused();
		}
		CYISurfaceView.pause();
	}

	@Override
	protected void onDestroy() {
		mSurfaceThread.setRunning(false);
		super.onDestroy();
	}

	public void addLifecycleListener(LifecycleListener listener) {
		mLifecycleListeners.add(listener);
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		mLifecycleListeners.remove(listener);
	}

	public ViewGroup getMainLayout() {
		return mMainLayout;
	}

	public void setSurfaceOnTop(boolean onTop) {
		mSurfaceView.setZOrderOnTop(onTop);
	}

	public void setStatusBarVisibility(boolean visible) {
		if (visible) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setNavigationBarVisibility(boolean visible) {
		View decorView = getWindow().getDecorView();
		int flags = decorView.getSystemUiVisibility();
		if (visible) {
			flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		} else {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		decorView.setSystemUiVisibility(flags);
	}

	/**
	 * Called by the engine once it has booted.
	 */
	protected void _onBootCompleted() {
	}

	/**
	 * Called by CYIEditText when Back closes the keyboard: keys go to the engine again.
	 */
	public void onKeyboardHidden() {
		mSurfaceView.requestFocus();
	}
}
