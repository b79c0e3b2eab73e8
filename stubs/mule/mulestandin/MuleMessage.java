/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin;

import java.util.HashMap;
import java.util.Map;

/** A Mule message: its payload and its inbound, outbound and invocation properties. */
public class MuleMessage {

	private final String payload;
	private final MuleContext muleContext;
	private final Map<String, Object> inbound = new HashMap<String, Object>();
	private final Map<String, Object> outbound = new HashMap<String, Object>();
	private final Map<String, Object> invocation = new HashMap<String, Object>();

	public MuleMessage(String payload, MuleContext muleContext) {
		this.payload = payload;
		this.muleContext = muleContext;
	}

	public String getPayloadAsString() { return payload; }
	public MuleContext getMuleContext() { return muleContext; }
	public Object getInboundProperty(String name) { return inbound.get(name); }
	public void setInboundProperty(String name, Object value) { inbound.put(name, value); }
	public Object getOutboundProperty(String name) { return outbound.get(name); }
	public void setOutboundProperty(String name, Object value) { outbound.put(name, value); }
	public Object getInvocationProperty(String name) { return invocation.get(name); }
	public void setInvocationProperty(String name, Object value) { invocation.put(name, value); }
}
