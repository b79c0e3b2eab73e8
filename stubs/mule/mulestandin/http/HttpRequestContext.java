/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.http;

/** What the listener hands its request handler: the request received. */
public class HttpRequestContext {

	private final DefaultHttpRequest request;

	public HttpRequestContext(DefaultHttpRequest request) {
		this.request = request;
	}

	public DefaultHttpRequest getRequest() { return request; }
}
