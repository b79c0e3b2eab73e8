/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

/** An outgoing async HTTP request: its URI and headers. */
public class Request {

	private final Uri uri;
	private final FluentCaseInsensitiveStringsMap headers;

	public Request(String url, FluentCaseInsensitiveStringsMap headers) {
		this.uri = new Uri(url);
		this.headers = headers;
	}

	public Uri getUri() { return uri; }
}
