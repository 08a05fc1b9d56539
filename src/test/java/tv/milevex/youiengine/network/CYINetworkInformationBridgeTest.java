/*
 * Checks that the network bridge, between its start and stop calls, tells the engine the network
 * type after every connectivity change, including changes after a pause and resume, and that a
 * change after stop goes unreported.
 */
package tv.milevex.youiengine.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.stream.Collectors;

import tv.milevex.App;
import tv.milevex.youiengine.LibCfl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CYINetworkInformationBridgeTest {
	private final App app = new App();

	@After
	public void close() {
		app.close();
	}

	private void connect(int type) {
		ShadowConnectivityManager connectivity = shadowOf(app.activity.getSystemService(ConnectivityManager.class));
		// A negative type clears the active network, so the broadcast reports no connection.
		connectivity.setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling at zero runs the broadcast receiver before the next change is made.
		App.idle(0);
	}

	@Test
	public void eachConnectivityChangeTellsTheEngineTheNetworkType() {
		CYINetworkInformationBridge bridge = new CYINetworkInformationBridge(app.activity);
		bridge._startNetworkStateListener();
		connect(ConnectivityManager.TYPE_WIFI);
		connect(ConnectivityManager.TYPE_MOBILE);
		connect(-1);
		// A pause and resume between changes must not stop the reports.
		app.controller.pause();
		app.controller.resume();
		connect(ConnectivityManager.TYPE_ETHERNET);
		connect(ConnectivityManager.TYPE_BLUETOOTH);
		bridge._stopNetworkStateListener();
		connect(ConnectivityManager.TYPE_WIFI);
		// The expected codes are 1 for Wi-Fi, 2 mobile, 0 none, 3 ethernet and 4 Bluetooth; the
		// final Wi-Fi change after stop adds nothing.
		assertEquals("[nativeNetworkStateEvent(1), nativeNetworkStateEvent(2), nativeNetworkStateEvent(0), nativeNetworkStateEvent(3),"
				+ " nativeNetworkStateEvent(4)]", LibCfl.calls.stream().filter(call -> call.startsWith("nativeNetworkStateEvent")).collect(Collectors.toList()).toString());
	}
}
