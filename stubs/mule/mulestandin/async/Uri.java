/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

import java.net.URI;

/** The async HTTP client's parsed request URI: scheme, host, port, path and the whole url, held in fields. */
public class Uri {

	private final String scheme;
	private final String host;
	private final int port;
	private final String path;
	private final String url;

	public Uri(String url) {
		URI parsed = URI.create(url);
		this.scheme = parsed.getScheme();
		this.host = parsed.getHost();
		this.port = parsed.getPort();
		this.path = parsed.getRawPath();
		this.url = scheme + "://" + host + (port == -1 ? "" : ":" + port) + path;
	}
}
