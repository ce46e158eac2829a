/*
 * Serves a config page through StartedReader and checks that the reader loads the host in the last
 * of eight comma-separated fields over http, stores the first field as status1, and falls back to
 * the default site when the page is unreachable or short.
 */
package kaixin4.xiaoshuo3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader opens the site the config page names, or the default site. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void opensConfiguredSiteAndStoresStatus() throws Exception {
		// First field 2 is stored as status1 and, once a page finishes, hides the tab bar.
		StartedReader reader = new StartedReader("2,0,1,0,0,0,0,m.kuaikanmanhua.com");
		assertEquals("http://m.kuaikanmanhua.com", reader.shadow.getLastLoadedUrl());
		assertEquals("2", reader.activity.getSharedPreferences("yemian", 0).getString("status1", null));
		reader.shadow.getWebViewClient().onPageFinished(reader.webView, reader.shadow.getLastLoadedUrl());
		assertEquals(View.GONE, reader.activity.tabLayout.getVisibility());
	}

	@Test
	public void opensDefaultSiteWithoutConfig() throws Exception {
		assertEquals("http://m.qiremanhua.com", new StartedReader(null).shadow.getLastLoadedUrl());
		// Seven fields only: the config is ignored, so the default site loads and nothing is
		// stored.
		StartedReader shortConfig = new StartedReader("0,0,0,0,0,0,m.kuaikanmanhua.com");
		assertEquals("http://m.qiremanhua.com", shortConfig.shadow.getLastLoadedUrl());
		assertNull(shortConfig.activity.getSharedPreferences("yemian", 0).getString("status1", null));
	}
}
