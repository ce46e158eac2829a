package kaixin4.xiaoshuo3;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowWebView;

/** Starts YTabActivity as the launcher does, with the config page served behind the JVM's proxy settings. */
final class StartedReader {
	final YTabActivity activity;
	final WebView webView;
	final ShadowWebView shadow;

	/** fields: the config between the markers, or null for a proxy at a closed port. */
	StartedReader(String fields) throws Exception {
		HttpServer server = null;
		int port;
		if (fields == null) {
			try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = closed.getLocalPort();
			}
		} else {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			byte[] page = ("<p>漫画2软件开始" + fields + "漫画2软件结束</p>").getBytes(StandardCharsets.UTF_8);
			server.createContext("/csdnurlthree.html", exchange -> {
				exchange.sendResponseHeaders(200, page.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page);
				}
			});
			server.start();
			port = server.getAddress().getPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			activity = AppStart.launch();
			webView = activity.findViewById(R.id.video_webview);
			shadow = shadowOf(webView);
		} finally {
			if (server != null) {
				server.stop(0);
			}
		}
	}
}
