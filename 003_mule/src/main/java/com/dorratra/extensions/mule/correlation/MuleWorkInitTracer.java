package com.dorratra.extensions.mule.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class used to render the outgoing WorkManager instance for correlation.
 *
 */
public class MuleWorkInitTracer extends ASingleInstanceTracerFactoryHC {

	public MuleWorkInitTracer(IAgent agent, AttributeListing initParams,
			ProbeIdentification probe, Object backend) {
		super(agent, initParams, probe, backend);
	}
	
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
		//do nothing
	}

	@Override
	public void ITracer_startTrace(int index, InvocationData data) {
		VirtualStack vStack = new VirtualStack(getAgent());
		if (vStack.IBlameStack_isEmpty()) {
			return;
		}
		Object work = data.getInvocationParameterAsObject(0);	
		MuleWorkContainer muleWorkContainer = new MuleWorkContainer(MuleWorkManager.getWorkerHash(work), new CorrelationId().getOutgoingCorrelationIdStrippedForHeader(), null, System.currentTimeMillis(), false);
		MuleWorkManager.registerWork(getAgent(), muleWorkContainer);
	}

	@Override
	public void doOnStartTrace(int index, IStackElement stack,
			ITransactionElement transaction) {
		// Do nothing
	}

	@Override
	public void doOnEndTrace(int index, IStackElement stack,
			ITransactionElement transaction) {
		//do nothing
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stack) {
	}

}
