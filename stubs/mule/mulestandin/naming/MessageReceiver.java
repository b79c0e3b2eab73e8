/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.naming;

import mulestandin.Flow;

/** A transport's message receiver: the flow construct it feeds. */
public class MessageReceiver {

	private final Flow flowConstruct;

	public MessageReceiver(Flow flowConstruct) {
		this.flowConstruct = flowConstruct;
	}

	public Flow getFlowConstruct() { return flowConstruct; }
}
