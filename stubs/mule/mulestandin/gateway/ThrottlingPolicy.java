/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.gateway;

import mulestandin.MuleEvent;

/** A throttling (rate limiting) policy: lets through at most 'limit' requests, and tells the others to wait. */
public class ThrottlingPolicy {

	private final String policyName;
	private final int limit;
	private int requests;

	public ThrottlingPolicy(String policyName, int limit) {
		this.policyName = policyName;
		this.limit = limit;
	}

	/** The throttling decision for one more request. */
	public ThrottlingResponse throttle(MuleEvent event) {
		requests++;
		return new ThrottlingResponse(requests <= limit);
	}
}
