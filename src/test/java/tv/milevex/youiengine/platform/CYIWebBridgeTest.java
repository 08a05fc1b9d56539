/*
 * Checks CYIWebBridge's URL launching and its browser check against Robolectric's package manager,
 * first with no browser activity installed and then with one.
 */
package tv.milevex.youiengine.platform;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.milevex.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CYIWebBridgeTest {
	private final App app = new App();

	@After
	public void close() {
		app.close();
	}

	@Test
	public void urlOpensInABrowserWhereOneIsFound() {
		assertTrue(CYIWebBridge.launchWebURL("example.org", app.activity));
		Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.org", started.getDataString());

		assertFalse(CYIWebBridge.isBrowserAvailable(app.activity));
		// With activity checking on, an intent that nothing resolves is not started, and launch
		// returns false.
		shadowOf(app.activity.getApplication()).checkActivities(true);
		assertFalse(CYIWebBridge.launchWebURL("https://example.org", app.activity));

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Once an activity resolves this http view intent, isBrowserAvailable turns true.
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example")), browser);
		assertTrue(CYIWebBridge.isBrowserAvailable(app.activity));
	}
}
