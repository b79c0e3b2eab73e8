/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.http;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** The HTTP transport's server connection: reads the requests that came in on it, one at a time. */
public class HttpServerConnection {

	private final Deque<HttpRequest> incoming;

	public HttpServerConnection(HttpRequest... incoming) {
		this.incoming = new ArrayDeque<HttpRequest>(Arrays.asList(incoming));
	}

	public HttpRequest readRequest() { return incoming.poll(); }
}
