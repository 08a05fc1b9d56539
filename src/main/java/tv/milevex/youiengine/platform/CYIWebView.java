/*
 * Hosts an Android WebView inside a given parent layout for native code and reports page events
 * back to it. Most view work is posted to the parent layout's queue, so it runs there in call
 * order. _loadUrl and _loadHtml create the WebView lazily, _startWebView attaches it, and
 * _stopWebView detaches and destroys it, so the next load creates a fresh one. The inner client
 * turns page start, finish, error and HTTP authentication callbacks into native calls, and keeps
 * the pending auth handler until _authenticate or _cancelAuthentication answers it.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class CYIWebView
{
	/**
	 * Ordinals are the event IDs passed to nativePostWebViewMessageEvent, so the order of these
	 * constants matters.
	 */
	enum WebViewEvent
	{
		LOAD_STARTED,
		LOAD_FINISHED,
		LOAD_ERROR,
		DISMISSED
	}	

	private Context      mContext;
	private WebView      mWebView;
	private ViewGroup    mParentLayout;
	/**
	 * URL of the last LOAD_FINISHED sent. It is reset on each page start so that a finish callback
	 * repeated for one load is reported only once.
	 */
	private String       sLastResponseUrl = "";
	private final static String   LOG_TAG = "CYIWebView";
	
	/**
	 * No WebView is created here; that waits for the first load.
	 */
	public CYIWebView(Context context, ViewGroup parentLayout)
	{
		Log.d("CYIWebView", "Constructing CYIWebView...");
		mParentLayout = parentLayout;
		mContext = context;
		nativeSetup();		
	}

	private class CYIWebViewClient extends WebViewClient
	{
		/**
		 * Holds the pending challenge from the latest auth request, which replaces any unanswered
		 * one. It is answered at most once and then cleared, so later answers are ignored.
		 */
		private HttpAuthHandler authHandler = null;

		public void authenticate(String userName, String password)
		{
			if(authHandler != null)
			{
				authHandler.proceed(userName, password);
				authHandler = null;
			}
		}

		public void cancelAuthentication()
		{
			if(authHandler != null)
			{
				authHandler.cancel();
				authHandler = null;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Clearing the URL ensures this load's finish is reported even when its URL matches
			// the previous page.
			sLastResponseUrl = "";
			nativeSetLastRequestUrl(url);
			nativePostWebViewMessageEvent(WebViewEvent.LOAD_STARTED.ordinal());
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Example: a start followed by two onPageFinished calls for the same URL sends one
			// LOAD_FINISHED.
			if(sLastResponseUrl.equals(url) == false)
			{
				sLastResponseUrl = url;
				nativeSetLastRequestUrl(url);
				nativePostWebViewMessageEvent(WebViewEvent.LOAD_FINISHED.ordinal());
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// The failing URL, not the current page, becomes native code's last request URL.
			nativeSetLastRequestUrl(failingUrl);
			nativePostWebViewMessageEvent(WebViewEvent.LOAD_ERROR.ordinal());
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only mailto links are taken over and sent to an external activity. Every other URL,
			// and any mailto link that fails to parse or open, returns false, so the WebView loads
			// it itself.
			boolean bShouldOverrideURLLoading = false;
			if (MailTo.isMailTo(url))
			{
				try
				{
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					view.getContext().startActivity(intent);
					bShouldOverrideURLLoading = true;
				}
				catch (URISyntaxException e)
				{
					Log.e(LOG_TAG, "Failed parse  MailTo URI: " + url + " is a malformed URI.");
				}
				catch (ActivityNotFoundException e)
				{
					Log.e(LOG_TAG, "Failed to find an activity to open MailTo URI:" + url + ".");
				}
			}
			return bShouldOverrideURLLoading;
		}

		@Override
		public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm)
		{
			authHandler = handler;
			// Native code answers later through _authenticate or _cancelAuthentication.
			nativeAuthenticationRequired(host, realm);
		}
	}

	/**
	 * One client is kept across WebView re-creations, so a pending auth handler outlives
	 * cleanupWebView.
	 */
	private final CYIWebViewClient m_WebViewClient = new CYIWebViewClient();

	/**
	 * Runs only inside posted runnables and does nothing if a view already exists. New views start
	 * hidden and unattached until _startWebView adds them.
	 */
	private void initWebView()
	{
		Log.d("CYIWebView", "Initializing WebView...");
		if (mWebView == null)
		{
			Log.d("CYIWebView", "Creating WebView...");
			mWebView = new WebView(mContext)
			{
				@Override
				public boolean onKeyUp(int keyCode, KeyEvent event)
				{
					boolean bHandled;
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if( canGoBack() )
						{
							goBack();
						}
						else
						{
							_stopWebView();
							nativePostWebViewMessageEvent(WebViewEvent.DISMISSED.ordinal());
						}
						bHandled = true;
					}
					else
					{
						bHandled = super.onKeyUp(keyCode, event);
					}
					return bHandled;
				}
			};
			mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // always load from the network, bypassing the cache
			mWebView.setWebViewClient(m_WebViewClient);
			mWebView.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the view from its parent and detaches the client before destroying it, so this
	 * client's callbacks no longer reach native code.
	 */
	private void cleanupWebView()
	{
		Log.d("CYIWebView", "Cleaning up WebView...");
		if (mWebView != null)
		{
			mParentLayout.removeView(mWebView);
			mWebView.setVisibility(View.GONE);
			mWebView.setWebViewClient(null);
			mWebView.destroy();
			mWebView = null;
		}
	}

	public void _authenticate(final String userName, final String password)
	{
		m_WebViewClient.authenticate(userName, password);
	}

	public void _cancelAuthentication()
	{
		m_WebViewClient.cancelAuthentication();
	}

	/**
	 * Posted runnables run in call order, so a load called earlier has created the view by the
	 * time this runs. The view is added only if it is not already a child, and native code decides
	 * its initial visibility.
	 */
	void _startWebView()
	{
		Log.d("CYIWebView", "Starting WebView...");
		mParentLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mParentLayout.indexOfChild(mWebView) < 0)
				{
					mParentLayout.addView(mWebView);
					mParentLayout.bringChildToFront(mWebView);
					if (nativeIsWebViewVisible())
					{
						mWebView.setVisibility(View.VISIBLE);
					}
					else
					{
						mWebView.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	void _stopWebView()
	{
		Log.d("CYIWebView", "Stopping WebView...");
		mParentLayout.post(new Runnable() 
		{
			@Override
			public void run()
			{
				cleanupWebView();
			}
		});
	}	
	
	void _showWebView()
	{
		mParentLayout.post(new Runnable() 
		{
			@Override
			public void run()
			{
				if (mWebView != null)
				{
					mWebView.setVisibility(View.VISIBLE);
				}				
			}
		});
	}	
	void _hideWebView()
	{
		mParentLayout.post(new Runnable() 
		{
			@Override
			public void run()
			{
				if (mWebView != null)
				{
					mWebView.setVisibility(View.GONE);
				}				
			}
		});
		// The keyboard is hidden immediately on the calling thread, not posted, and only while a
		// view exists.
		_hideKeyboard();
	}
	
	void _loadUrl(final String url)
	{
		Log.d("CYIWebView", "_loadUrl: " + url);
		mParentLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Creates the view if needed, so a load after _stopWebView works on a new
				// instance.
				initWebView();
				mWebView.loadUrl(url);
			}
		});
	}

	void _loadHtml(final String html)
	{
		mParentLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				initWebView();
				// Uses no base URL or history URL and treats the string as UTF-8 HTML.
				mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
		});
	}

	private void _hideKeyboard()
	{
		if (mWebView != null)
		{
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
		}
	}
	
	/**
	 * Cookies are cleared even when no WebView exists, but the cache only when a live view exists,
	 * since clearCache is called on the view.
	 */
	private void _clearData()
	{
		mParentLayout.post(new Runnable() 
		{
			@Override
			public void run()
			{
				CookieSyncManager.createInstance(mContext);
		        CookieManager cookieManager = CookieManager.getInstance();
		        cookieManager.removeAllCookie();
		        if (mWebView != null)
		        {
		        	mWebView.clearCache(true);
		        }
			}
		});
	}
	
	private native void nativeSetup();
	private native boolean nativeIsWebViewVisible();
	private native void nativePostWebViewMessageEvent(int eventID);
	private native void nativeSetLastRequestUrl(String sUrl);
	private native void nativeAuthenticationRequired(String host, String realm);
}
