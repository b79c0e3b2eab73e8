/*
 * Updates per-flow metrics when a traced Mule call finishes and can record the response payload.
 * The flow name comes from MuleFlowNameStore, or is extracted from the event in argument 0 and
 * stored. It is then clamped and used in metric paths under "Mule|Flows|". The store is cleared at
 * the end so the next request resolves its own flow. Start and the trace hooks do nothing.
 */
package com.dorratra.extensions.mule.content;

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
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleResponseContentTracer extends ASingleInstanceTracerFactoryHC {
	private Module module = new Module("MuleESB");

	public MuleResponseContentTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object muleEvent = data.getInvocationParameterAsObject(0);
		try {
			String flow = MuleFlowNameStore.getFlowName();
			if (flow == null) {
				flow = MuleUtils.extractFlowFromEvent(muleEvent, data, getModuleFeedback());
				// The store keeps the unclamped name; clamping below affects only the metric
				// paths.
				MuleFlowNameStore.storeFlowName(flow);
			}
			flow = MuleFlowClampConfiguration.buildMetricClampValidation(flow, data);
			
			// For the flow "orders", this lowers "Mule|Flows|orders:Active Flow Instances" by one.
			// The next call adds one incident to "Mule|Flows|orders:Processed Flows Per Interval".
			getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator("Mule|Flows|" + flow + ":Active Flow Instances")
					.IIntegerFluctuatingCounterDataAccumulator_decrement();
			getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator("Mule|Flows|" + flow + ":Processed Flows Per Interval")
					.ILongIntervalCounterDataAccumulator_addSingleIncident();

			boolean displayPayload = MuleUtilityService.isDisplayPayload();
			if (displayPayload) {
				// The response payload is read from the same argument-0 event used for the flow
				// name.
				String entity = (String) ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessageAsString", true,
						getModuleFeedback());
				getComponentTracer().addRootParameter("Response Payload", entity);
			}
			// The store is cleared only on success. After an exception the name stays until
			// MuleRequestHandlerFrontendTracer clears it at the next request start.
			MuleFlowNameStore.clearFlowName();
		} catch (Exception e) {
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, "Error analyzing response body: " + e.getMessage());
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
