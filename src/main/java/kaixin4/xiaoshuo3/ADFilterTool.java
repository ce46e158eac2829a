/*
 * Matches a URL against two string-array resources by substring, to decide whether an image is
 * swapped for the murl asset or the request is blocked.
 */
package kaixin4.xiaoshuo3;

import android.content.Context;

public class ADFilterTool {
	// 替换广告图片用的assets文件
	public static final String murl = "adtih.png";

	// 图片要替换的广告地址
	public static boolean hasAdtih(Context context, String url) {
		return hasEntry(context.getResources().getStringArray(R.array.adtih_urls), url);
	}

	// 要屏蔽的广告地址
	public static boolean hasAd(Context context, String url) {
		return hasEntry(context.getResources().getStringArray(R.array.ad_urls), url);
	}

	private static boolean hasEntry(String[] adUrls, String url) {
		for (String adUrl : adUrls) {
			// An entry matches anywhere in the URL; an empty array yields false.
			if (url.contains(adUrl)) {
				return true;
			}
		}
		return false;
	}
}
