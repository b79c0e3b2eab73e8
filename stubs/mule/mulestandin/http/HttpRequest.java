/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.http;

import java.util.ArrayList;
import java.util.List;

/** A request read by the HTTP transport's server connection; header names match whatever their case, as in HTTP. */
public class HttpRequest {

	private final List<Header> headers = new ArrayList<Header>();

	public HttpRequest(String... headerNamesAndValues) {
		for (int i = 0; i + 1 < headerNamesAndValues.length; i += 2) {
			headers.add(new Header(headerNamesAndValues[i], headerNamesAndValues[i + 1]));
		}
	}

	public Header getFirstHeader(String name) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}

	public static class Header {
		private final String name;
		private final String value;

		Header(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() { return name; }
		public String getValue() { return value; }
	}
}
