/*
 * Opens web addresses in an external viewing activity and checks whether any installed activity
 * can view web addresses. launchWebURL adds a scheme when needed and returns whether startActivity
 * succeeded.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class CYIWebBridge
{
	public static boolean launchWebURL(String URL, Context context)
	{
		if (!URL.startsWith("http://") && !URL.startsWith("https://"))
			URL = "http://" + URL;

		Uri uri = Uri.parse(URL);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        boolean bStartedBrowser = false;

		try
		{
			context.startActivity(browserIntent);
			bStartedBrowser = true;
		}
		catch (ActivityNotFoundException e)
		{
			Log.e("CYIWebBridge", "Failed to find an activity to view url:" + uri + ".");
		}
        
        return bStartedBrowser;
	}

	/**
	 * Resolves a fixed http address against installed activities without launching anything, and
	 * returns true when at least one matches.
	 */
	public static boolean isBrowserAvailable(Context context)
	{
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example"));
		return intent.resolveActivity(context.getPackageManager()) != null;
	}
}
