// Stand-in for libcfl, the app's native engine, which is not rebuilt here. Each shadow below takes
// the place of one class's native methods under Robolectric (tv.milevex is instrumented, so
// System.loadLibrary does nothing). Every call is kept, with its arguments, in one list.
package tv.milevex.youiengine;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextView;

import tv.milevex.cfl.CFLActivity;
import tv.milevex.youiengine.network.CYINetworkInformationBridge;
import tv.milevex.youiengine.network.CYISocketServer;
import tv.milevex.youiengine.platform.CYIWebView;
import tv.milevex.youiengine.player.CYIExoPlayer;

/**
 * The engine boots on its first nativeOnResume, by posting _onBootCompleted to the engine queue,
 * answers each socket request with the same line, keeps its text field's state and says whether
 * its web view is to be visible.
 */
public class LibCfl {
	/**
	 * Each call as "name(argument, ...)", in the order received.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static int inputType;
	public static int actionType;
	public static int maxCharacters;
	public static int cursorPosition;
	public static boolean webViewVisible;
	/**
	 * The web view handed to nativeSetup.
	 */
	public static CYIWebView webView;
	private static boolean booted;

	static {
		reset();
	}

	/**
	 * A new engine: no calls, not booted, a text field with no limit.
	 */
	public static synchronized void reset() {
		calls.clear();
		inputType = 0;
		actionType = 0;
		maxCharacters = Integer.MAX_VALUE;
		cursorPosition = 0;
		webViewVisible = true;
		webView = null;
		booted = false;
	}

	static void record(String name, Object... arguments) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < arguments.length; i++) {
			call.append(i == 0 ? "" : ", ").append(arguments[i]);
		}
		calls.add(call.append(')').toString());
	}

	@Implements(CFLActivity.class)
	public static class ShadowCFLActivity extends ShadowActivity {
		@RealObject
		private CYIActivity activity;

		@Implementation
		protected void nativeOnResume() {
			record("nativeOnResume");
			synchronized (LibCfl.class) {
				if (booted) {
					return;
				}
				booted = true;
			}
			CYISurfaceView.postToEngineQueue(new Runnable() {
				@Override
				public void run() {
					activity._onBootCompleted();
				}
			});
		}

		@Implementation
		protected void nativeOnPause() {
			record("nativeOnPause");
		}

		@Implementation
		protected void nativeSplashStart() {
			record("nativeSplashStart");
		}
	}

	@Implements(CYISurfaceView.class)
	public static class ShadowCYISurfaceView extends ShadowSurfaceView {
		@Implementation
		protected void nativeOnKeyEvent(int keyCode, int keyValue, int eventType, boolean isShiftPressed, boolean isAltPressed, boolean isCtrlPressed, boolean isMetaPressed) {
			record("nativeOnKeyEvent", keyCode, keyValue, eventType, isShiftPressed, isAltPressed, isCtrlPressed, isMetaPressed);
		}

		@Implementation
		protected void nativeOnTouchEvent(float touchedX, float touchedY, int pointerID, int action) {
			record("nativeOnTouchEvent", touchedX, touchedY, pointerID, action);
		}
	}

	@Implements(CYIEditText.class)
	public static class ShadowCYIEditText extends ShadowTextView {
		@Implementation
		protected void nativeOnTextChanged(String currentText, int currentCursorPosition) {
			record("nativeOnTextChanged", currentText, currentCursorPosition);
			cursorPosition = currentCursorPosition;
		}

		@Implementation
		protected void nativeOnSelectionChanged(int currentCursorPosition) {
			record("nativeOnSelectionChanged", currentCursorPosition);
			cursorPosition = currentCursorPosition;
		}

		@Implementation
		protected int nativeSynchronizeKeyboard(int[] maximumCharacterCount, int[] currentCursorPosition) {
			record("nativeSynchronizeKeyboard");
			maximumCharacterCount[0] = maxCharacters;
			currentCursorPosition[0] = cursorPosition;
			return 0;
		}

		@Implementation
		protected int nativeGetInputType() {
			record("nativeGetInputType");
			return inputType;
		}

		@Implementation
		protected int nativeGetActionType() {
			record("nativeGetActionType");
			return actionType;
		}

		@Implementation
		protected boolean nativeBackKeyPressedPreIME() {
			record("nativeBackKeyPressedPreIME");
			return true;
		}
	}

	@Implements(CYINetworkInformationBridge.class)
	public static class ShadowCYINetworkInformationBridge extends ShadowBroadcastReceiver {
		@Implementation
		protected void nativeNetworkStateEvent(int networkType) {
			record("nativeNetworkStateEvent", networkType);
		}
	}

	@Implements(CYISocketServer.class)
	public static class ShadowCYISocketServer {
		@RealObject
		private CYISocketServer server;

		@Implementation
		protected void nativeHandleRequest(long pServerObject, Object pResponseHandlerObject, String request) throws IOException {
			record("nativeHandleRequest", pServerObject, request);
			server._sendResponse((Socket) pResponseHandlerObject, request + "\n");
		}
	}

	@Implements(CYIWebView.class)
	public static class ShadowCYIWebView {
		@RealObject
		private CYIWebView realWebView;

		@Implementation
		protected void nativeSetup() {
			record("nativeSetup");
			webView = realWebView;
		}

		@Implementation
		protected boolean nativeIsWebViewVisible() {
			record("nativeIsWebViewVisible");
			return webViewVisible;
		}

		@Implementation
		protected void nativePostWebViewMessageEvent(int eventID) {
			record("nativePostWebViewMessageEvent", eventID);
		}

		@Implementation
		protected void nativeSetLastRequestUrl(String sUrl) {
			record("nativeSetLastRequestUrl", sUrl);
		}

		@Implementation
		protected void nativeAuthenticationRequired(String host, String realm) {
			record("nativeAuthenticationRequired", host, realm);
		}
	}

	@Implements(CYIExoPlayer.class)
	public static class ShadowCYIExoPlayer {
		@Implementation
		protected void nativeOnVideoSizeChanged(long nativePointer, int width, int height) {
			record("nativeOnVideoSizeChanged", nativePointer, width, height);
		}

		@Implementation
		protected void nativeOnPlayerStateChanged(long nativePointer, boolean playWhenReady, int playbackState) {
			record("nativeOnPlayerStateChanged", nativePointer, playWhenReady, playbackState);
		}

		@Implementation
		protected void nativeOnPlayerError(long nativePointer, String message) {
			record("nativeOnPlayerError", nativePointer, message);
		}
	}
}
