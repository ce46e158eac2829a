package kaixin4.xiaoshuo3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The host's part of starting the app: Robolectric runs YTabActivity as the launcher would. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** Starts the launcher activity and runs the main looper until the config answer has been handled. */
	static YTabActivity launch() throws InterruptedException {
		YTabActivity activity = Robolectric.buildActivity(YTabActivity.class).setup().get();
		ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.video_webview));
		for (int i = 0; i < 600 && shadow.getLastLoadedUrl() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void start() throws Exception {
		YTabActivity activity = launch();
		WebView webView = activity.findViewById(R.id.video_webview);
		ShadowWebView shadow = shadowOf(webView);
		// Robolectric's WebView loads nothing: tell the app's client that the page finished
		shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
		System.out.println("WebView loads: " + shadow.getLastLoadedUrl());
		System.out.println("tab bar: " + (activity.tabLayout.getVisibility() == View.VISIBLE ? "shown" : "gone"));
		System.out.println("status1: " + activity.getSharedPreferences("yemian", 0).getString("status1", null));
	}
}
