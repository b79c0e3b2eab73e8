/*
 * Decrements a per-flow "Active Flow Instances" fluctuating counter each time the traced method
 * finishes, and does nothing when the method starts. The flow name comes from the shared
 * MuleFlowNameStore. If the store has none, MuleUtils.extractFlowFromEvent reads it from the first
 * invocation argument and stores it. The name then goes through MuleFlowClampConfiguration before
 * it is placed in the metric path. Exceptions are logged to the agent's module feedback and are
 * not rethrown.
 */
package com.dorratra.extensions.mule.gateway;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleThrottlingMessageDiscardTracer extends ASingleInstanceTracerFactoryHC {

	private Module module = new Module("MuleAPIGateway");

	public MuleThrottlingMessageDiscardTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object object) {
		super(agent, parameters, probeIdentification, object);
	}

	protected void doOnAbortedTransactionEndTrace(int traceNumber, IStackElement stackElement) {
	}

	/**
	 * Tracing is off whenever the Mule API gateway option is disabled.
	 */
	public boolean ITracerFactory_isShutoff() {
		return !MuleUtilityService.enableMuleAPIGateway();
	}

	
	/**
	 * There is no check for a thrown exception, so the counter is decremented on every finish,
	 * whether the call succeeded or failed.
	 */
	public void ITracer_finishTrace(int traceNumber, InvocationData invocationData) {

		try {
			// Retrieve Flow name from MuleFlowNameStore...
			String flowName = MuleFlowNameStore.getFlowName();

			if (flowName == null) {
				Object muleMessage = invocationData.getInvocationParameterAsObject(0);
				// When the first argument is null, no name is extracted or stored, yet the code
				// still clamps the name and decrements the counter.
				if (muleMessage != null) {
					flowName = MuleUtils.extractFlowFromEvent(muleMessage, invocationData, getModuleFeedback());
					MuleFlowNameStore.storeFlowName(flowName);
				}
			}

			// The name is clamped the same way as in the OAuth2 policy tracer.
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);

			StringBuilder metricNameBuffer = new StringBuilder("Mule|Flows|");

			metricNameBuffer.append(flowName);
			// This path has no "|Policies|" segment. The metric is keyed only by flow, as
			// "Mule|Flows|<flow>:Active Flow Instances".
			metricNameBuffer.append(":Active Flow Instances");

			// Decrement Active flow instances for the discarded message
			getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator(metricNameBuffer.toString())
					.IIntegerFluctuatingCounterDataAccumulator_decrement();

		} catch (Exception excp) {
			// This logs the failure instead of propagating it, so the traced call continues. The
			// stack trace goes to the debug log only.
			getAgent().IAgent_getModuleFeedback().error(module,
					"Error closing active flow instances on discard of message due to Throttling policy: " + excp.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, excp.getMessage(), excp);
			}
		}
	}

	
	/**
	 * All the work happens at finish, and entry records nothing.
	 */
	public void ITracer_startTrace(int traceNumber, InvocationData invocationData) {

	}


	//Methods must be overriden as no implementation required.
	public void doOnStartTrace(int traceNumber, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	
	//Methods must be overriden as no implementation required.
	public void doOnEndTrace(int traceNumber, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

}
