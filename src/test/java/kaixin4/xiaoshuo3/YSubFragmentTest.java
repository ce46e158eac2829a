/*
 * Exercises the WebViewClient and WebChromeClient the fragment installs, reaching them through the
 * Robolectric shadow of the activity's WebView after StartedReader has launched the app behind a
 * chosen config. Each test builds its own reader. Scripts the chrome client injects are captured
 * by a WebView subclass that records loadUrl calls, and the hideOther scripts are then run in
 * Rhino against a small fake DOM to see which elements survive. Other tests cover request
 * filtering, link routing, fullscreen video, alerts, the back key and load errors.
 */
package kaixin4.xiaoshuo3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The clients YSubFragment sets on its WebView in YTabActivity. */
@RunWith(RobolectricTestRunner.class)
public class YSubFragmentTest {

	private static WebViewClient client(StartedReader reader) {
		return reader.shadow.getWebViewClient();
	}

	private static WebChromeClient chrome(StartedReader reader) {
		return reader.shadow.getWebChromeClient();
	}

	/** What the chrome client asks a WebView to load when a page of the configured site progresses. */
	private static List<String> scriptsFor(String fields) throws Exception {
		// A new launch per call, so the list reflects only this config.
		StartedReader reader = new StartedReader(fields);
		List<String> loaded = new ArrayList<>();
		// This throwaway WebView records the javascript: URLs instead of running them; 100 is full
		// progress.
		chrome(reader).onProgressChanged(new WebView(reader.activity) {
			@Override
			public void loadUrl(String url) {
				loaded.add(url);
			}
		}, 100);
		return loaded;
	}

	@Test
	public void tabBarFollowsTopShowTurnOff() throws Exception {
		// Only top value 2 hides the bar, while 0 and 1 leave it visible; setting INVISIBLE first
		// shows that onPageFinished sets the visibility itself rather than leaving the layout
		// value.
		for (String top : new String[] {"0", "1", "2"}) {
			StartedReader reader = new StartedReader(top + ",0,0,0,0,0,0,m.kuaikanmanhua.com");
			reader.activity.tabLayout.setVisibility(View.INVISIBLE);
			client(reader).onPageFinished(reader.webView, reader.shadow.getLastLoadedUrl());
			assertEquals(top, top.equals("2") ? View.GONE : View.VISIBLE, reader.activity.tabLayout.getVisibility());
		}
	}

	@Test
	public void hidesAdsOfTheSiteInUse() throws Exception {
		// A supported host gets a hideOther definition followed by a setInterval that repeats it:
		// every 300 ms here, every 100 ms on the default site.
		List<String> kuaikan = scriptsFor("1,0,0,0,0,0,0,m.kuaikanmanhua.com");
		assertEquals(2, kuaikan.size());
		assertTrue(kuaikan.get(0).startsWith("javascript:function hideOther() {") && kuaikan.get(0).contains("'payPop'"));
		assertEquals("javascript:setInterval(hideOther,300);", kuaikan.get(1));

		// A null config means the default site.
		List<String> defaultSite = scriptsFor(null);
		assertEquals(2, defaultSite.size());
		assertTrue(defaultSite.get(0).contains("'cm-tabbar fixed'"));
		assertEquals("javascript:setInterval(hideOther,100);", defaultSite.get(1));

		// A host without rules of its own gets no scripts at all.
		assertTrue(scriptsFor("1,0,0,0,0,0,0,example.org").isEmpty());
	}

	/** Elements as a page's document gives them, with only what the hideOther scripts use. */
	private static final String PAGE = """
			function El(cls, kids, tag) {
				this.className = cls; this.tagName = tag || 'DIV'; this.style = {}; this.children = kids || [];
				for (var i = 0; i < this.children.length; i++) this.children[i].parent = this;
			}
			El.prototype.all = function (match) {
				var found = [];
				(function walk(el) { el.children.forEach(function (kid) { if (match(kid)) found.push(kid); walk(kid); }); })(this);
				return found;
			};
			El.prototype.getElementsByClassName = function (names) {
				var wanted = names.split(' ').filter(Boolean);
				return this.all(function (el) { return wanted.every(function (n) { return el.className.split(' ').indexOf(n) >= 0; }); });
			};
			El.prototype.getElementsByTagName = function (tag) {
				return this.all(function (el) { return el.tagName == tag.toUpperCase(); });
			};
			El.prototype.remove = function () {
				var siblings = this.parent.children, at = siblings.indexOf(this);
				if (at >= 0) siblings.splice(at, 1);
			};
			function classes(elements) {
				return elements.map(function (el) { return el.className; }).join();
			}
			""";

	/** Runs a hideOther script once on a page of the given elements and returns what the expression reads off it. */
	private static String hideOnce(String script, String elements, String expression) {
		// Enter and exit must pair on the same thread, hence the finally; interpreted mode runs
		// the source without generating classes.
		Context js = Context.enter();
		try {
			js.setInterpretedMode(true);
			Scriptable scope = js.initStandardObjects();
			// The javascript: prefix is stripped so Rhino sees plain source. getElementById
			// returns null, so id lookups find nothing. hideOther runs once instead of on its
			// interval, and the trailing expression is evaluated last, so its value is the result.
			return Context.toString(js.evaluateString(scope, PAGE + "var document = new El('', [" + elements + "]);"
					+ "document.getElementById = function () { return null; };"
					+ script.substring("javascript:".length()) + "; hideOther(); " + expression, "page", 1, null));
		} finally {
			Context.exit();
		}
	}

	@Test
	public void hideOtherKeepsFreeChaptersAndDropsLockedOnes() throws Exception {
		// Here the list item holding a vipIco element is removed, leaving free1 and free2 in
		// order.
		assertEquals("free1,free2", hideOnce(scriptsFor("1,0,0,0,0,0,0,m.u17.com").get(0),
				"new El('comic-list desc', [new El('free1', [], 'LI'), new El('vip', [new El('vipIco')], 'LI'), new El('free2', [], 'LI')])",
				"classes(document.getElementsByTagName('li'))"));

		// The container wrapping a lock mask is removed, and so is the cardone-image-tag image, so
		// nothing follows the bar.
		assertEquals("episodelist-container free|", hideOnce(scriptsFor("1,0,0,0,0,0,0,manhua.iqiyi.com").get(0),
				"new El('taro-scroll taro-scroll-view__scroll-y columnepisode-body', ["
						+ "new El('episodelist-container free', [new El('episodelist-image')]),"
						+ "new El('episodelist-container locked', [new El('episodelist-image', [new El('episodelist-lock-mask',"
						+ " [new El('taro-img episodelist-lock-icon')])])])]), new El('taro-img cardone-image-tag')",
				"classes(document.getElementsByClassName('episodelist-container')) + '|'"
						+ " + classes(document.getElementsByClassName('cardone-image-tag'))"));
	}

	@Test
	public void iqiyiTabBarScriptOnlyWhileTopShowTurnOffIsZero() throws Exception {
		// With top value 0 this host gets two extra scripts in front, the first hiding the tab
		// bar; the remaining two equal the whole list for top value 1.
		List<String> shown = scriptsFor("0,0,0,0,0,0,0,manhua.iqiyi.com");
		List<String> hidden = scriptsFor("1,0,0,0,0,0,0,manhua.iqiyi.com");
		assertEquals(4, shown.size());
		assertTrue(shown.get(0).contains("taro-tabbar__tabbar"));
		assertEquals(shown.subList(2, 4), hidden);
		assertFalse(hidden.get(0).contains("taro-tabbar__tabbar"));
	}

	@Test
	public void filtersAdRequests() throws Exception {
		StartedReader reader = new StartedReader(null);
		// The uppercase URL is still replaced, and the body must equal the asset byte for byte.
		WebResourceResponse replaced = client(reader).shouldInterceptRequest(reader.webView, "HTTP://POS.BAIDU.COM/AD.PNG");
		assertEquals("image/png", replaced.getMimeType());
		try (InputStream expected = reader.activity.getAssets().open(ADFilterTool.murl); InputStream data = replaced.getData()) {
			assertArrayEquals(expected.readAllBytes(), data.readAllBytes());
		}
		// A blocked request gets a response with null MIME type and data rather than null, so
		// nothing is fetched; an unlisted URL returns null, which lets the WebView load it
		// normally.
		WebResourceResponse blocked = client(reader).shouldInterceptRequest(reader.webView, "http://hm.baidu.com/hm.js");
		assertNull(blocked.getMimeType());
		assertNull(blocked.getData());
		assertNull(client(reader).shouldInterceptRequest(reader.webView, "http://m.qiremanhua.com/a.png"));
	}

	@Test
	public void routesLinks() throws Exception {
		StartedReader reader = new StartedReader(null);
		WebViewClient client = client(reader);
		// The listed page and the app-scheme payment link are both swallowed without starting any
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(reader.webView, "https://jcyjzx.com/wwxx/1207ywsb.html"));
		assertTrue(client.shouldOverrideUrlLoading(reader.webView, "alipays://platformapi/startapp"));
		assertNull(shadowOf(reader.activity).getNextStartedActivity());
		// Site links over http or https stay in the WebView.
		assertFalse(client.shouldOverrideUrlLoading(reader.webView, "http://m.qiremanhua.com/book/1"));
		assertFalse(client.shouldOverrideUrlLoading(reader.webView, "https://m.qiremanhua.com/book/1"));
		// Other schemes are handed to the system as ACTION_VIEW with the URL as data.
		assertTrue(client.shouldOverrideUrlLoading(reader.webView, "weixin://dl/business"));
		Intent started = shadowOf(reader.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("weixin://dl/business"), started.getData());

		// With checkActivities on, Robolectric throws when no activity resolves an intent; the
		// true return shows the fragment still treats the link as handled.
		shadowOf(reader.activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(reader.webView, "unknownapp://open"));
	}

	@Test
	public void playsVideoFullscreen() throws Exception {
		StartedReader reader = new StartedReader(null);
		FrameLayout videoView = reader.activity.findViewById(R.id.video_view);
		View video = new View(reader.activity);
		boolean[] hidden = new boolean[2];
		// The flag records whether this view's callback is later called to dismiss it.
		chrome(reader).onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.activity.getRequestedOrientation());
		assertEquals(View.GONE, reader.webView.getVisibility());
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertSame(video, videoView.getChildAt(0));

		// A second show while one is active is refused at once through its own callback, leaving
		// only the first view in the container.
		chrome(reader).onShowCustomView(new View(reader.activity), () -> hidden[1] = true);
		assertTrue(hidden[1]);
		assertEquals(1, videoView.getChildCount());

		// Hiding calls the first callback, restores portrait and the WebView, and empties the
		// container.
		chrome(reader).onHideCustomView();
		assertTrue(hidden[0]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, reader.webView.getVisibility());
		assertEquals(View.GONE, videoView.getVisibility());
		assertEquals(0, videoView.getChildCount());
		// A poster is supplied even without a real video.
		assertNotNull(chrome(reader).getDefaultVideoPoster());
	}

	@Test
	public void showsAlertAsToastAndConfirms() throws Exception {
		StartedReader reader = new StartedReader(null);
		boolean[] confirmed = new boolean[1];
		// The receiver records whether the alert ends confirmed.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		// True means the fragment handled the alert itself, showing the message as a long toast
		// and confirming so the page does not wait.
		assertTrue(chrome(reader).onJsAlert(reader.webView, "http://m.qiremanhua.com", "签到成功", result));
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertTrue(confirmed[0]);
	}

	@Test
	public void backKeyLeavesVideoThenGoesBackThenExits() throws Exception {
		StartedReader reader = new StartedReader(null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Sets up a playing video and two history entries, so the first presses have something to
		// undo.
		chrome(reader).onShowCustomView(new View(reader.activity), () -> { });
		reader.shadow.pushEntryToHistory("http://m.qiremanhua.com");
		reader.shadow.pushEntryToHistory("http://m.qiremanhua.com/book/1");

		// First back only leaves the video; history is untouched.
		assertTrue(reader.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.VISIBLE, reader.webView.getVisibility());
		assertEquals(0, reader.shadow.getGoBackInvocations());

		// Second back steps back one page without a toast.
		assertTrue(reader.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, reader.shadow.getGoBackInvocations());
		assertEquals(0, ShadowToast.shownToastCount());

		// With no history left, the first press prompts and the next one inside the window
		// finishes the activity.
		assertTrue(reader.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(reader.activity.isFinishing());
		assertTrue(reader.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(reader.activity.isFinishing());

		// After two seconds of looper time the window has passed, so back prompts again; the count
		// of 2 includes the first prompt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(reader.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void pageErrorsCancelOrHide() throws Exception {
		StartedReader reader = new StartedReader(null);
		boolean[] cancelled = new boolean[1];
		// Only cancel is overridden, so the test passes only when the fragment cancels the SSL
		// error.
		client(reader).onReceivedSslError(reader.webView, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		// Code -2 is a host lookup failure, and any such load error hides the WebView.
		client(reader).onReceivedError(reader.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://m.qiremanhua.com");
		assertEquals(View.GONE, reader.webView.getVisibility());
	}
}
