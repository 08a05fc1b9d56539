package tv.milevex.cfl;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYISurfaceView;
import tv.milevex.youiengine.platform.CYIWebView;

/**
 * Hosts the engine. A splash layout covers the main layout until the engine reports boot. The
 * splash is then removed, and 60 ms later the native side is told to start its own splash.
 */
public class CFLActivity extends CYIActivity 
{
	private static final String LOG_TAG = "CFLActivity";

	// Constants
	private static final String BUNDLE_BOOT_STATE = "bBundleBootStateKey";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private RelativeLayout mBootProgressIndicatorLayout;
	private CYIWebView mWebView;

	// We need to wait for the engine to have booted before we hide the
	// native splash screen, so the boot state is polled periodically.
	private Handler mCheckBootProgressHandler = new Handler();
	private CheckBootProgressTask mCheckBootProgressTask = new CheckBootProgressTask();
	/**
	 * Milliseconds passed to postDelayed, so the boot flag is checked about every 15 ms.
	 */
	private final int BOOT_CHECK_DELAY = 15;
	private Handler mStartSplashHandler = new Handler();
	private NativeSplashStartTask mNativeSplashStartTask = new NativeSplashStartTask();
	/**
	 * Milliseconds between removing the splash view and calling nativeSplashStart.
	 */
	private final int START_SPLASH_DELAY = 60;
	/**
	 * Set by _onBootCompleted and read by the poll task. It only moves from false to true within
	 * one instance, and it survives recreation through the saved bundle.
	 */
	private AtomicBoolean mBootProcessComplete;

	public CFLActivity() {
		super();
		mBootProcessComplete = new AtomicBoolean(false);
	}

	@Override
	protected void onCreate(Bundle savedBundleState) {
		Log.i(LOG_TAG, "Creating CFLActivity");
		super.onCreate(savedBundleState);
		Fabric.with(this,  new Crashlytics());

		// Did we have a saved a state? If so, changes are we've already booted.
		if (savedBundleState != null) {
			// If the engine had already booted before recreation, onCreate and onResume skip the
			// surface-on-top step and the splash.
			mBootProcessComplete.set(savedBundleState.getBoolean(BUNDLE_BOOT_STATE, false));
		}

		// Tablets are locked to landscape and other devices to portrait, based on a resource flag.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (!mBootProcessComplete.get()) {
			Log.i(LOG_TAG, "Showing boot splash screen");
			// Only while booting. After a restored boot, the surface keeps its default ordering.
			setSurfaceOnTop(true);	// force setting surface on top during boot
		}

		// Create the WebView
		mWebView = new CYIWebView(this, getMainLayout());

		// Facebook stuff
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(getApplication());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume runs on every return to the foreground. launchBootAnimation does nothing if a
		// splash layout is already held, so repeated resumes during boot do not stack splashes.
		if (!mBootProcessComplete.get()) {
			setStatusBarVisibility(true);
			setNavigationBarVisibility(true);
			launchBootAnimation();
		}

		// Sent after the splash setup, on the calling thread. The pause path instead waits on the
		// engine thread.
		nativeOnResume();
	}

	public void forceCrash(View view) {
		throw new RuntimeException("This is a crash");
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Run the pause event on the engine thread and wait for it to finish
		CYISurfaceView.processEngineQueue(new Runnable() {
			@Override
			public void run() {
				// processEngineQueue blocks this thread until the engine empties its queues, but
				// only if the surface is ready. Otherwise the pause is only queued.
				nativeOnPause();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The poll reposts itself until boot, so an activity left before boot stops it here.
		mCheckBootProgressHandler.removeCallbacks(mCheckBootProgressTask);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Save the boot state to handle situations in which the Activity
		// is prompted to recreate itself.
		bundle.putBoolean(BUNDLE_BOOT_STATE, mBootProcessComplete.get());
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void _onBootCompleted() {
		// Once we know that the boot process is done we set the boot flag to
		// true so that the boot progress check can remove the splash screen.
		mBootProcessComplete.compareAndSet(false, true);
	}

	private void launchBootAnimation() {
		Log.i(LOG_TAG, "Starting boot screen");

		// Prevent unnecessary attempts to modify the View hierarchy if a
		// splash screen already exists.
		if (mBootProgressIndicatorLayout == null) {
			// The null check means inflating and adding happen once per splash. The field is
			// cleared again only after the view is removed.
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBootProgressIndicatorLayout = (RelativeLayout) inflater.inflate(R.layout.splash, null);

			// Add the splash screen to the main layout if it doesn't already exist.
			ViewGroup mainLayout = getMainLayout();
			if (mainLayout.indexOfChild(mBootProgressIndicatorLayout) == -1) {
				mainLayout.addView(mBootProgressIndicatorLayout);
			}

			// Make sure the splash screen is on top.
			mainLayout.bringChildToFront(mBootProgressIndicatorLayout);

			mBootProgressIndicatorLayout.setVisibility(View.VISIBLE);

			// Go look for our sign that we've booted every BOOT_CHECK_DELAY
			// milliseconds.
			mCheckBootProgressHandler.removeCallbacks(mCheckBootProgressTask);
			// Any earlier pending poll is dropped first so only one poll chain runs.
			mCheckBootProgressHandler.postDelayed(mCheckBootProgressTask, BOOT_CHECK_DELAY);
		}
	}

	/**
	 * Reposts itself every BOOT_CHECK_DELAY ms until the boot flag is set and a splash layout
	 * exists. Removal then happens in a post on the main layout.
	 */
	class CheckBootProgressTask implements Runnable {
		@Override
		public void run() {
			if (mBootProcessComplete.get() && (mBootProgressIndicatorLayout != null)) {
				Log.i(LOG_TAG, "Boot process is complete");
				final ViewGroup mainLayout = getMainLayout();

				mainLayout.post(new Runnable() {
					@Override
					public void run() {
						mainLayout.removeView(mBootProgressIndicatorLayout);
						// Start the Native Splash Start Task after removing
						// the view. This should give the view some time for
						// the cleanup phase.

						mStartSplashHandler.removeCallbacks(mNativeSplashStartTask);
						mStartSplashHandler.postDelayed(mNativeSplashStartTask, START_SPLASH_DELAY);

						// Cleared after removal, so a poll that runs later sees no splash and
						// takes the waiting branch.
						mBootProgressIndicatorLayout = null;
					}
				});
				// Stops any poll still queued once removal has been scheduled.
				mCheckBootProgressHandler.removeCallbacks(mCheckBootProgressTask);
			} else {
				// Keep waiting for the engine to boot
				mCheckBootProgressHandler.postDelayed(mCheckBootProgressTask, BOOT_CHECK_DELAY);
			}
		}
	}

	/**
	 * Runs on the handler's thread, START_SPLASH_DELAY ms after the splash view is removed.
	 */
	class NativeSplashStartTask implements Runnable {
		@Override
		public void run() {
			Log.i(LOG_TAG, "Informing Splash Screen to start");
			// Notify native portion to start Splash
			nativeSplashStart();
		}
	}

	/**
	 * Gets the Google Play Services Advertising ID. Returns an empty string
	 * if ad tracking is limited or the ID cannot be accessed.
	 *
	 * @return String advertisingId
	 */
	public String getAdvertisingId() {
		// getAdvertisingIdInfo blocks on a Play Services connection and must not be called on the
		// main thread.
		try {
			AdvertisingIdClient.Info adIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
			if (!adIdClientInfo.isLimitAdTrackingEnabled()) {
				return adIdClientInfo.getId();
			} else {
				Log.i(LOG_TAG, "Limit Ad Tracking is enabled.");
			}
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error  accessing GPS advertising ID (IOException)");
		} catch (GooglePlayServicesNotAvailableException ex) {
			Log.e(LOG_TAG, "Error  accessing GPS advertising ID (GPS not available)");
		} catch (GooglePlayServicesRepairableException ex) {
			Log.e(LOG_TAG, "Error  accessing GPS advertising ID (GooglePlayServicesRepairableException)");
		}
		// Reached when ad tracking is limited or any of the three lookups fail, so callers cannot
		// tell these cases apart.
		return "";
	}

	private native void nativeSplashStart();
	private native void nativeOnResume();
	private native void nativeOnPause();

	static {
		// Loaded before "cfl" so the shared runtime is present when the app library loads.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("cfl");
	}
}
