/*
 * Records the payloads of a Mule HTTP requester call as root parameters while payload display is
 * enabled. Start reads the event passed as argument 0, and finish reads the returned event,
 * skipping it when null. Both are read through getMessageAsString and labelled with the event's
 * id, so each exchange gets its own entries. The factory allows no reentrancy and never shuts off.
 */
package com.dorratra.extensions.mule.content;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleHttpRequestorTracer extends ASingleInstanceTracerFactory {
	private Module module = new Module("MuleESB");

	public MuleHttpRequestorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The response event is the call's return value; a call that returns nothing leaves it
		// null and adds no parameter.
		Object muleEvent = data.getInvocationReturnValueAsObject();
		try {
			
			if (muleEvent != null) {
				boolean displayPayload = MuleUtilityService.isDisplayPayload();
				if (displayPayload) {
					String payloadMessage = (String) ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessageAsString",
							true, getModuleFeedback());
					String muleEventId = (String) ReflectionUtils.invokeMethodOnObject(muleEvent, "getId", false,
							getModuleFeedback());
					// For an event id "abc" the key is "Response - abc"; a null id gives "Response
					// - null" through string concatenation.
					getComponentTracer().addRootParameter("Response - " + muleEventId, payloadMessage);
				}
			}
		} catch (Exception e) {
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, e.getMessage());
			if (feedback.isDebugEnabled(module)) {
				feedback.debug(module, e.getMessage(), e);
			}
		}

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Unlike finish, start does not null-check the event; a failing reflective call lands in
		// the catch block and is logged.
		Object muleEvent = data.getInvocationParameterAsObject(0);
		try {
			boolean displayPayload = MuleUtilityService.isDisplayPayload();
			if (displayPayload) {
				String payloadMessage = (String) ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessageAsString",
						true, getModuleFeedback());
				String muleEventId = (String) ReflectionUtils.invokeMethodOnObject(muleEvent, "getId", false,
						getModuleFeedback());
				// Prefixing with the event id keeps request entries of different events from
				// sharing one parameter name.
				getComponentTracer().addRootParameter("Request - " + muleEventId, payloadMessage);
			}
		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error(module, e.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
