package com.dorratra.extensions.mule;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleBootstrapTracer extends ASingleInstanceTracerFactoryHC {

	// property indicating a system level NIO clamp value
	private static final String NIO_CLAMP_LEVEL_PROPERTY = "com.dorratra.introscope.agent.sockets.clamp.level";

	private Module module = new Module("MuleESB");

	private IAgent fAgent;

	public MuleBootstrapTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pid,
			Object sampleTracedObject) {
		super(agent, parameters, pid, sampleTracedObject);

		// store agent since we will need to use it later
		fAgent = agent;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerSlotId, IStackElement stackElement) {

	}

	public void ITracer_startTrace(int tracerSlotId, InvocationData invocationData) {
		// Log a message to the feedback, so we know that
		// this method was invoked
		getModuleFeedback().info(module, "Disabling NIO by clamping it to zero to optimize MuleESB monitoring performance");

		// Set the socket clamp to the system value
		// default to clamping at zero until the system clamp value is fetched
		int nioClampValue = 0;

		// retrieve the system level clamp, zero if not set
		nioClampValue = fAgent.IAgent_getIndexedProperties().getIntProperty(NIO_CLAMP_LEVEL_PROPERTY, 0);

		// apply the clamp value
		getAgent().IAgent_getIndexedProperties().setProperty(NIO_CLAMP_LEVEL_PROPERTY, String.valueOf(nioClampValue));
	}

	public void ITracer_finishTrace(int tracerSlotId, InvocationData invocationData) {

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int tracerSlotId, IStackElement thisStackElement,
			ITransactionElement thisTransactionElement) {

	}

	public void doOnEndTrace(int tracerSlotId, IStackElement thisStackElement,
			ITransactionElement thisTransactionElement) {
	}
}
