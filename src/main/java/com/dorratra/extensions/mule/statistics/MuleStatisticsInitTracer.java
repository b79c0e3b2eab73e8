/*
 * When a traced call finishes, this tracer reflectively calls setEnabled(true) on the call's
 * invocation object and reports any failure through the agent's module feedback channel. The
 * start, end and aborted-transaction hooks are empty, so the finish hook is the only one that
 * acts.
 */
package com.dorratra.extensions.mule.statistics;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Enables the traced statistics object once its traced method has finished.
 */
public class MuleStatisticsInitTracer extends ASingleInstanceTracerFactoryHC {

	// misc
	private Module module = new Module("MuleESB");

	public MuleStatisticsInitTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// No type check is made on this object, so one without a setEnabled(boolean) method lands
		// in the catch block.
		Object routerStatistics = data.getInvocationObject();
		try {
			// The primitive boolean.class is given so that the lookup matches setEnabled(boolean),
			// not setEnabled(Boolean).
			ReflectionUtils.invokeMethodOnObject(routerStatistics, "setEnabled", new Class[] { boolean.class }, new Object[] { true });
		} catch (Exception e) {
			// The failure is logged as an error and is not rethrown from the tracer.
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, "Error enabling Router statistics: " + e.getMessage());
			// The stack trace is written only when debug output is on for the MuleESB module.
			if(feedback.isDebugEnabled(module)) {
				feedback.debug(module, e.getMessage(), e);
			}
			
		}

	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * This always answers false, with no condition that could turn the tracer off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
