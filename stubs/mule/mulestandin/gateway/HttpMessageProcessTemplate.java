/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.gateway;

import mulestandin.MuleEvent;

/** The HTTP message process template that the gateway's phases run on: it carries the request's Mule event. */
public class HttpMessageProcessTemplate {

	private final MuleEvent muleEvent;

	public HttpMessageProcessTemplate(MuleEvent muleEvent) {
		this.muleEvent = muleEvent;
	}

	public MuleEvent getMuleEvent() { return muleEvent; }
}
