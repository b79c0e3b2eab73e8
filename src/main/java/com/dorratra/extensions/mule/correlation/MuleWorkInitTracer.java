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
 * <b>
 * Helper class that will associate a Work objects (running in different threads) with the 
 * correlation that was used to trigger the work.<br/>
 * Later on, the thread that runs the same work can be tied in again into the parent correlation.<br/>
 * NOTE: this really just creates a correlation and registers it with the work.
 * Also, since only when you are inside of another transaction would the correlation id be meaningful, we
 * require that another transaction exist, otherwise there is nothing to correlate to.<br/>
 * The first invocation parameter is the Work object which will have the correlation id available.
 * </b>
 */
public class MuleWorkInitTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Constructor for the tracer
	 */
	public MuleWorkInitTracer(IAgent agent, AttributeListing initParams,
			ProbeIdentification probe, Object backend) {
		super(agent, initParams, probe, backend);
	}
	
	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
		//do nothing
	}

	/**
	 * Registers the work object passed as the first parameter, keyed by its worker hash, together
	 * with the current outgoing correlation id, so that the thread later running that work can
	 * join the parent correlation.
	 */
	@Override
	public void ITracer_startTrace(int index, InvocationData data) {
		//pump a correlation id on this block of work
		VirtualStack vStack = new VirtualStack(getAgent());
		//we need a non-empty stack, otherwise this buuilds no correlation
		if (vStack.IBlameStack_isEmpty()) {
			// An empty blame stack means there is no enclosing transaction, so there is no
			// correlation to hand on and nothing is registered.
			return;
		}
		//get the work object
		Object work = data.getInvocationParameterAsObject(0);	
		// The key must match what MuleWorkRunTracer computes from the same work object through
		// getWorkerHash, or the stored correlation is never picked up.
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
		// ReentrancyLevel.kInstance is the reentrancy level this factory reports to the agent.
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
