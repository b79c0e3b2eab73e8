/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.http;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A request received by the HTTP listener: its URI and its headers, under the names they came with. */
public class DefaultHttpRequest {

	private final String uri;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public DefaultHttpRequest(String uri, String... headerNamesAndValues) {
		this.uri = uri;
		for (int i = 0; i + 1 < headerNamesAndValues.length; i += 2) {
			headers.put(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
		}
	}

	public String getUri() { return uri; }
	public Collection<String> getHeaderNames() { return headers.keySet(); }
	public String getHeaderValue(String name) { return headers.get(name); }
}
