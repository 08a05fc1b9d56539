/*
 * Checks CYIWebView, the web view the engine drives, through the instance LibCfl holds. start
 * loads a URL, shows the view and idles so it joins the main layout. engineCallsDuring returns
 * only the engine calls recorded during an action and the idle after it. The tests cover page
 * events, hiding, keys reaching the page, Back dismissing, HTTP auth answered once and mail links.
 */
package tv.milevex.youiengine.platform;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import tv.milevex.App;
import tv.milevex.youiengine.LibCfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CYIWebViewTest {
	private final App app = new App();
	/**
	 * Field initializers run in order, so this reads LibCfl after App's constructor and gets the
	 * instance created for this App's activity.
	 */
	private final CYIWebView webView = LibCfl.webView;

	@After
	public void close() {
		app.close();
	}

	private WebView start(String url) {
		webView._loadUrl(url);
		webView._startWebView();
		App.idle(0);
		// Idling lets posted UI work add the WebView before it is looked up; the result is null if
		// it was not added.
		return app.child(WebView.class);
	}

	private List<String> engineCallsDuring(Runnable action) {
		// The size before the action marks where the new calls start; the returned list is a copy.
		int before = LibCfl.calls.size();
		action.run();
		App.idle(0);
		return new ArrayList<String>(LibCfl.calls.subList(before, LibCfl.calls.size()));
	}

	@Test
	public void pageEventsReachTheEngineAndBackWithNoHistoryDismisses() {
		final WebView view = start("https://example.org/");
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
		final WebViewClient client = shadowOf(view).getWebViewClient();

		// Each event records the URL, then a message code: 0 started, 1 finished, 2 error with its
		// failing URL. The second finish for the same URL adds nothing.
		assertEquals("[nativeSetLastRequestUrl(https://example.org/), nativePostWebViewMessageEvent(0), nativeSetLastRequestUrl(https://example.org/),"
				+ " nativePostWebViewMessageEvent(1), nativeSetLastRequestUrl(https://example.org/x), nativePostWebViewMessageEvent(2)]",
				engineCallsDuring(() -> {
					client.onPageStarted(view, "https://example.org/", null);
					client.onPageFinished(view, "https://example.org/");
					client.onPageFinished(view, "https://example.org/");
					client.onReceivedError(view, -2, "unreachable", "https://example.org/x");
				}).toString());

		webView._hideWebView();
		App.idle(0);
		assertEquals(View.GONE, view.getVisibility());

		// Keys other than Back reach the page as key ups: the provider records what it is handed.
		final List<String> keys = new ArrayList<String>();
		final WebViewProvider provider = ReflectionHelpers.getField(view, "mProvider");
		// Proxies wrap the WebView's provider so that every view-delegate method called is
		// recorded by name and then forwarded to the real delegate.
		final Object delegate = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
				(proxy, method, arguments) -> {
					keys.add(method.getName());
					return method.invoke(provider.getViewDelegate(), arguments);
				});
		ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
				(proxy, method, arguments) -> method.getName().equals("getViewDelegate") ? delegate : method.invoke(provider, arguments)));
		view.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Enter on key up reaches the page as exactly one onKeyUp.
		assertEquals("[onKeyUp]", keys.toString());
		// The real provider is put back before Back is tested.
		ReflectionHelpers.setField(view, "mProvider", provider);

		assertEquals("[nativePostWebViewMessageEvent(3)]",
				engineCallsDuring(() -> view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))).toString());
		// Back with no history posts message 3 and removes the WebView from the main layout.
		assertNull(app.child(WebView.class));
	}

	@Test
	public void httpAuthAsksTheEngineAndMailLinksOpenAMailApp() {
		final WebView view = start("https://example.org/");
		final List<String> answers = new ArrayList<String>();
		final HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answers.add(username + ":" + password);
			}
		};
		assertEquals("[nativeAuthenticationRequired(example.org, members)]",
				engineCallsDuring(() -> shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, handler, "example.org", "members")).toString());
		webView._authenticate("ann", "secret");
		webView._authenticate("ann", "again");
		// The engine is asked with host and realm; only the first _authenticate reaches the
		// handler, so the second answer is not passed on.
		assertEquals("[ann:secret]", answers.toString());

		// A mailto link is taken over (true) and started as an activity with the same data.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:ann@example.org"));
		assertEquals("mailto:ann@example.org", shadowOf(app.activity.getApplication()).getNextStartedActivity().getDataString());

		webView._stopWebView();
		App.idle(0);
		// Stopping removes the WebView from the layout once the looper idles.
		assertNull(app.child(WebView.class));
	}
}
