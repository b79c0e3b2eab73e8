/*
 * Records the request payload of a Mule data-mapping call as the root parameter "Request Payload"
 * once the traced call finishes, and only while payload display is enabled. The first invocation
 * argument is treated as the Mule event, and its message payload is read reflectively. Start and
 * the trace hooks do nothing, and the factory allows no reentrancy and never shuts off.
 */
package com.dorratra.extensions.mule.content;

import com.dorratra.extensions.mule.util.MuleUtilityService;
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

public class MuleDataMapperTracer extends ASingleInstanceTracerFactoryHC {
	private Module module = new Module("MuleESB");

	public MuleDataMapperTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * The payload is read from argument 0 at finish time, after the mapping call has run.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		Object muleEvent = data.getInvocationParameterAsObject(0);
		try {
			// When payload display is off, no reflection is attempted at all.
			boolean displayPayload = MuleUtilityService.isDisplayPayload();
			if (displayPayload) {
				Object muleMessage = ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessage", true,
						getModuleFeedback());
				// A payload that is not a String fails this cast; the exception is caught below
				// and logged.
				String payload = (String) ReflectionUtils.invokeMethodOnObject(muleMessage, "getPayloadAsString", true,
						getModuleFeedback());
				getComponentTracer().addRootParameter("Request Payload", payload);
			}
		} catch (Exception e) {
			// Only the exception message is logged, with no context prefix.
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, e.getMessage());
			if (feedback.isDebugEnabled(module)) {
				feedback.debug(module, e.getMessage(), e);
			}
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}
}
