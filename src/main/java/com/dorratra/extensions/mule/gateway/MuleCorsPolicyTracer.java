/*
 * Counts CORS policy traffic for Mule API gateway flows. The start of each traced call adds one
 * request to a per-flow counter. The finish adds one violation when the message's CORS stop flag
 * is true. Both paths take the flow name from MuleFlowNameStore first, and only when that is empty
 * do they extract it from the first invocation parameter and store it for later calls. Any
 * exception is caught and logged so monitoring never breaks the traced call.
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
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class captures metrics pertaining to the CORS policy.
 * 
 */
public class MuleCorsPolicyTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Feedback module under which errors and debug traces from this tracer are reported.
	 */
	private Module module = new Module("MuleAPIGateway");

	public MuleCorsPolicyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Left empty: both counters are recorded in ITracer_startTrace and ITracer_finishTrace
	 * instead.
	 */
	@Override
	public void doOnStartTrace(int traceId, IStackElement context, ITransactionElement transaction) {
	}

	@Override
	public void doOnEndTrace(int traceId, IStackElement context, ITransactionElement transaction) {
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int traceId, IStackElement context) {
	}

	@Override
	public void ITracer_startTrace(int traceId, InvocationData data) {
		try {
			String apiName = MuleFlowNameStore.getFlowName();
			// A null name means nothing is stored yet, so the flow is read from the event and
			// stored so later lookups can reuse it.
			if (apiName == null) {
				// get first parameter - the MuleEvent object
				Object muleEvent = data.getInvocationParameterAsObject(0);
				// get Flow information from event
				apiName = MuleUtils.extractFlowFromEvent(muleEvent, data, getModuleFeedback());
				MuleFlowNameStore.storeFlowName(apiName);
			}

			// Clamp validation runs on every call, including for a name that came from the store.
			apiName = MuleFlowClampConfiguration.buildMetricClampValidation(apiName, data);

			// If the validated name is "orders", the result is "Mule|Flows|orders|Policies|CORS
			// Policy:Requests Per Interval".
			String metricName = MuleGatewayConstants.MULE_METRIC_BUILDER_FLOWS
					+ apiName + MuleGatewayConstants.MULE_METRIC_BUILDER_POLICIES;
			metricName += MuleGatewayConstants.CORS_POLICY;
			metricName += MuleGatewayConstants.REQUESTS_PER_INTERVAL;

			// Each traced start adds exactly one incident to this interval counter.
			getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetLongIntervalCounterDataAccumulator(metricName)
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
		} catch (Exception e) {
			// Swallowing the exception keeps a monitoring failure from propagating into the Mule
			// call.
			getAgent().IAgent_getModuleFeedback().error(module,
					"Error monitoring CORS policy: " + e.getMessage());
			// The full stack trace is written only when debug logging is on for this module.
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}

	@Override
	public void ITracer_finishTrace(int traceId, InvocationData data) {
		try {
			// get MuleEvent from first parameter
			Object muleEvent = data.getInvocationParameterAsObject(0);
			// get the message
			Object muleMessage = ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessage", true,
					getModuleFeedback());
			// Without a message the flag cannot be read, so nothing is counted.
			if (muleMessage != null) {

				// get flow-variable to verify if request violated CORS
				Boolean stopCorsVariable = (Boolean) ReflectionUtils.invokeMethodOnObject(muleMessage,
						"getInvocationProperty", new String[]{ String.class.getName() },
						new Object[]{ "MULE___corsStopProcessing" }, true, getModuleFeedback());
				// check for CORS violation
				if (stopCorsVariable != null && stopCorsVariable) {
					// Reached only when the flow variable MULE___corsStopProcessing is Boolean
					// true; a null or false value counts nothing.
					String apiName = MuleFlowNameStore.getFlowName();
					if (apiName == null) {
						// get Flow information from event
						apiName = MuleUtils.extractFlowFromEvent(muleEvent, data, getModuleFeedback());
						MuleFlowNameStore.storeFlowName(apiName);
					}
					apiName = MuleFlowClampConfiguration.buildMetricClampValidation(apiName, data);

					String metricName = MuleGatewayConstants.MULE_METRIC_BUILDER_FLOWS
							+ apiName + MuleGatewayConstants.MULE_METRIC_BUILDER_POLICIES;
					metricName += MuleGatewayConstants.CORS_POLICY;
					// With flow "orders" this yields "Mule|Flows|orders|Policies|CORS
					// Policy:Violations Per Interval".
					metricName += MuleGatewayConstants.VIOLATIONS_PER_INTERVAL;

					getAgent().IAgent_getDataAccumulatorFactory()
							.safeGetLongIntervalCounterDataAccumulator(metricName)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();

				}
			}

		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error(module,
					"Error monitoring CORS policy: " + e.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// When the gateway setting is disabled, the factory reports shutoff, so neither counter is
		// recorded.
		return !MuleUtilityService.enableMuleAPIGateway();
	}
}
