// Stand-in for Fabric's Kit (io.fabric.sdk.android), which is not served by any registry here.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A service that Fabric starts.
 */
public abstract class Kit {
	protected abstract void onStart(Context context);
}
