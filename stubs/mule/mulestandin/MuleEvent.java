/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin;

import java.util.HashMap;
import java.util.Map;

/** A Mule event: its id, message, flow construct and flow variables. */
public class MuleEvent {

	private final String id;
	private final MuleMessage message;
	private final Flow flowConstruct;
	private final Map<String, Object> flowVariables = new HashMap<String, Object>();

	public MuleEvent(String id, MuleMessage message, Flow flowConstruct) {
		this.id = id;
		this.message = message;
		this.flowConstruct = flowConstruct;
	}

	public String getId() { return id; }
	public MuleMessage getMessage() { return message; }
	public Flow getFlowConstruct() { return flowConstruct; }
	public MuleContext getMuleContext() { return flowConstruct.getMuleContext(); }
	public String getMessageAsString() { return message.getPayloadAsString(); }
	public Object getFlowVariable(String name) { return flowVariables.get(name); }
	public void setFlowVariable(String name, Object value) { flowVariables.put(name, value); }
	public void removeFlowVariable(String name) { flowVariables.remove(name); }
}
