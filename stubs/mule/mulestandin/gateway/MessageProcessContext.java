/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.gateway;

import mulestandin.Flow;

/** The context a message is processed in: the flow construct that receives it. */
public class MessageProcessContext {

	private final Flow flowConstruct;

	public MessageProcessContext(Flow flowConstruct) {
		this.flowConstruct = flowConstruct;
	}

	public Flow getFlowConstruct() { return flowConstruct; }
}
