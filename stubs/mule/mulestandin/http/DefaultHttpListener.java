/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.http;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;

/** The HTTP listener of a flow: its path, flow construct and Mule context; its request handler is an inner class. */
public class DefaultHttpListener {

	private final Flow flowConstruct;
	private final MuleContext muleContext;
	private final String path;

	public DefaultHttpListener(Flow flowConstruct, String path) {
		this.flowConstruct = flowConstruct;
		this.muleContext = flowConstruct.getMuleContext();
		this.path = path;
	}

	public String getPath() { return path; }

	public RequestHandler getRequestHandler() { return new RequestHandler(); }

	public class RequestHandler {
		/** Turns the request into an event of the listener's flow, its headers as inbound properties. */
		public MuleEvent handleRequest(HttpRequestContext requestContext, String eventId) {
			DefaultHttpRequest request = requestContext.getRequest();
			MuleMessage message = new MuleMessage(request.getUri(), muleContext);
			for (String name : request.getHeaderNames()) {
				message.setInboundProperty(name, request.getHeaderValue(name));
			}
			return new MuleEvent(eventId, message, flowConstruct);
		}
	}
}
