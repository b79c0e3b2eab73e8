/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public abstract void doOnStartTrace(int index, IStackElement element, ITransactionElement transaction);

	public abstract void doOnEndTrace(int index, IStackElement element, ITransactionElement transaction);

	protected abstract void doOnAbortedTransactionEndTrace(int index, IStackElement element);

	protected void doFinishTrace(InvocationData data) {
	}
}
