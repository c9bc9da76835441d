/*
 * Returns the last two labels of a URL's host name, the whole host when it has no dot, or null
 * when the URL cannot be parsed or has no host.
 */
package percy.communication;

import java.net.URI;
import java.net.URISyntaxException;

public class CUriUtility {
	public static String Extract_domain(String url) {
		String domain = null;
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return domain;
		}
		String host = uri.getHost();
		if (host == null)
			return domain;
		// Keep only the last two labels of the host name
		int last_start = 0;
		int start = 0;
		while (true) {
			int index = host.indexOf(".", start);
			if (index == -1)
				break;
			last_start = start;
			start = index + 1;
		}
		domain = host.substring(last_start);
		return domain;
	}
}
