/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.gateway;

/** A throttling policy's answer: whether the request is processed. */
public class ThrottlingResponse {

	private final boolean process;

	public ThrottlingResponse(boolean process) {
		this.process = process;
	}

	public boolean process() { return process; }
}
