/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

/** The handler that the async HTTP client calls back on another thread when the response has come. */
public class AsyncCompletionHandler {

	private String response;

	public void onCompleted(String response) {
		this.response = response;
	}
}
