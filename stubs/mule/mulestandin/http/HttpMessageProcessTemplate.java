/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.http;

/** The HTTP transport's processing template of one request: the original message is read from its connection once. */
public class HttpMessageProcessTemplate {

	private final HttpServerConnection connection;
	private HttpRequest request;

	public HttpMessageProcessTemplate(HttpServerConnection connection) {
		this.connection = connection;
	}

	public HttpRequest getOriginalMessage() {
		if (request == null) {
			request = connection.readRequest();
		}
		return request;
	}
}
