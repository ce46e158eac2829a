/*
 * Fetches a URL's whole body, decodes it as UTF-8 and returns capture group 1 of the regex's first
 * match, so the regex needs at least one group.
 */
package kaixin4.xiaoshuo3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMethod {

	// 读取网页，返回第一个匹配的第一组，没有匹配时返回null
	public static String getBlogNetDate(String url, String regex) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			Matcher matcher = Pattern.compile(regex).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return matcher.find() ? matcher.group(1) : null;
		}
	}
}
