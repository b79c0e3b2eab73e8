/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

/** A blame point that is a backend: the transaction records it among the backends it called. */
public class BackendTracer extends BlamePointTracer {

	public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected int getBlameStatus() {
		return BACKEND;
	}

	public void doOnStartTrace(int index, IStackElement element, ITransactionElement transaction) {
		((ComponentTracer) transaction).addBackend(formatParameterizedName((InvocationData) element));
	}
}
