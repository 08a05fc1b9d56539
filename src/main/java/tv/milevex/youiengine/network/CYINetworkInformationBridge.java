/*
 * Relays Android connectivity-change broadcasts to native code as a small integer network
 * category. The constructor registers this object as an activity lifecycle listener.
 * _startNetworkStateListener registers the receiver and sets a flag, and the resume and pause
 * callbacks attach or detach the receiver only while that flag is set. Each broadcast calls
 * _getNetworkType, which reads the active network from ConnectivityManager, and passes the
 * resulting ordinal to nativeNetworkStateEvent. _cleanup detaches from the activity and drops the
 * reference, so nothing that uses the activity may run afterward.
 */
package tv.milevex.youiengine.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tv.milevex.youiengine.CYIActivity;

public class CYINetworkInformationBridge extends BroadcastReceiver implements CYIActivity.LifecycleListener
{
	/**
	 * Cleared the first time the native call throws any Error, after which every later broadcast
	 * is ignored for the life of this object.
	 */
	private boolean nativeMethodExists = true;
	/**
	 * Set by _startNetworkStateListener and cleared by _stopNetworkStateListener, so resume and
	 * pause only touch the receiver between those calls.
	 */
	private boolean bNetworkStateListenerStarted = false;
	private IntentFilter mNetworkStatusIntent = null;
	private CYIActivity mActivity;

	public CYINetworkInformationBridge(CYIActivity activity)
	{
		mNetworkStatusIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mActivity = activity;
		mActivity.addLifecycleListener(this);
	}

	/**
	 * Re-registers after a pause, because pausing unregisters the receiver but leaves the flag
	 * set.
	 */
	public void onActivityResumed()
	{
		if(bNetworkStateListenerStarted)
		{
			_startNetworkStateListener();
		}
	}

	public void onActivityPaused()
	{
	    if(bNetworkStateListenerStarted)
	    {
	    	mActivity.unregisterReceiver(this);
	    }
	}

	/**
	 * Receives network state change messages from Android.
	 * Inherited from BroadcastReceiver.
	 */
	@Override
	public void onReceive(Context context, final Intent intent)
	{
		// Just tell the native layer that there was a change.
		// The native code will request the current state which will
		// allow it to grab the up-to-date state, regardless of the
		// order the broadcasts are received.
		if (nativeMethodExists)
		{
			try
			{
				nativeNetworkStateEvent(_getNetworkType());
			}
			catch(Error ignore)
			{
				nativeMethodExists = false;
			}
		}
	}

	void _startNetworkStateListener()
	{
		mActivity.registerReceiver(this, mNetworkStatusIntent);
        bNetworkStateListenerStarted = true;
	}

	void _stopNetworkStateListener()
	{
		mActivity.unregisterReceiver(this);
        bNetworkStateListenerStarted = false;
	}

	void _cleanup()
	{
		mActivity.removeLifecycleListener(this);
		mActivity = null;
	}

	/**
	 * The ordinals are the values sent to nativeNetworkStateEvent, so reordering these constants
	 * changes what native code receives.
	 */
	enum NetworkType
	{
		NONE,
		WIFI,
		MOBILE,
		WIRED,
		OTHER
	}

	/**
	 * Result is 0 for none, 1 for wifi, 2 for mobile, 3 for wired and 4 for other. Example: an
	 * active TYPE_MOBILE_HIPRI network that is connected or connecting gives MOBILE, so 2. A
	 * missing service, no active network, or a network that is neither connected nor connecting
	 * all give 0.
	 */
	int _getNetworkType()
	{
		NetworkType network = NetworkType.NONE;
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null)
			{
				if (activeNetwork.isConnectedOrConnecting())
				{
					int type = activeNetwork.getType();
					switch(type)
					{
						case ConnectivityManager.TYPE_WIFI:
						// WiMAX is reported in the same category as wifi.
						case ConnectivityManager.TYPE_WIMAX:
							network = NetworkType.WIFI;
							break;

						case ConnectivityManager.TYPE_MOBILE:
						case ConnectivityManager.TYPE_MOBILE_DUN:
						case ConnectivityManager.TYPE_MOBILE_HIPRI:
						case ConnectivityManager.TYPE_MOBILE_MMS:
						case ConnectivityManager.TYPE_MOBILE_SUPL:

							network = NetworkType.MOBILE;
							break;

						case ConnectivityManager.TYPE_ETHERNET:
							network = NetworkType.WIRED;
							break;

						default:
							network = NetworkType.OTHER;
							break;
					}
				}
			}
		}

		return network.ordinal();
	}

	private native void nativeNetworkStateEvent(int networkType);
}
