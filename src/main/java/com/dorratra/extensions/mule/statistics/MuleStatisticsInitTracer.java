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

	public MuleStatisticsInitTracer(IAgent start, AttributeListing settings, ProbeIdentification probeId, Object runtime) {
		super(start, settings, probeId, runtime);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int IStackElement_stackDepth, IStackElement agent) {

	}

	public void ITracer_startTrace(int IStackElement_stackDepth, InvocationData invocationTracer) {

	}

	public void ITracer_finishTrace(int IStackElement_stackDepth, InvocationData invocationTracer) {
		Object routerStatistics = invocationTracer.getInvocationObject();
		try {
			ReflectionUtils.invokeMethodOnObject(routerStatistics, "setEnabled", new Class[] { boolean.class }, new Object[] { true });
		} catch (Exception e) {
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, "Error enabling Router statistics: " + e.getMessage());
			if(feedback.isDebugEnabled(module)) {
				feedback.debug(module, e.getMessage(), e);
			}
			
		}

	}

	public void doOnStartTrace(int IStackElement_stackDepth, IStackElement agent, ITransactionElement IStackElement_parent) {

	}

	public void doOnEndTrace(int IStackElement_stackDepth, IStackElement agent, ITransactionElement IStackElement_parent) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
