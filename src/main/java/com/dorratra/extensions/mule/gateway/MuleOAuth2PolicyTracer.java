/*
 * Counts OAuth2 policy traffic per Mule flow. Start trace adds one incident to a
 * requests-per-interval counter for every traced call, and finish trace adds one to a violations
 * counter only when that call threw. Both first look up the flow name in the shared
 * MuleFlowNameStore. If it is absent, they read it by reflection from the first invocation
 * argument and store the result for later calls. The name then passes through
 * MuleFlowClampConfiguration and is placed in the path "Mule|Flows|<flow>|Policies|<policy>:...".
 * Exceptions are logged to the agent's module feedback rather than thrown.
 */
package com.dorratra.extensions.mule.gateway;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleOAuth2PolicyTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Used as the module tag on every error and debug message that this tracer logs.
	 */
	private Module module = new Module("MuleAPIGateway");

	public MuleOAuth2PolicyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object object) {
		super(agent, parameters, probeIdentification, object);
	}

	/**
	 * Aborted transactions record nothing, so neither counter changes for them.
	 */
	protected void doOnAbortedTransactionEndTrace(int traceNumber, IStackElement stackElement) {
	}

	/**
	 * Disables this tracer whenever MuleUtilityService.enableMuleAPIGateway() returns false.
	 */
	public boolean ITracerFactory_isShutoff() {
		return !MuleUtilityService.enableMuleAPIGateway();
	}

	
	/**
	 * Runs after the traced call and records a violation only when that call threw an exception.
	 */
	public void ITracer_finishTrace(int traceNumber, InvocationData invocationData) {
		try {
			// check for OAuth failure
			if (invocationData.hasInvocationThrownException()) {
				// Retrieve Flow name from MuleFlowNameStore...
				String flowName = MuleFlowNameStore.getFlowName();

				// The store is shared with ITracer_startTrace, so a name already resolved there is
				// reused here without reflection.
				if (flowName == null) {
					// get MuleMessage from first parameter
					Object muleMessage = invocationData.getInvocationParameterAsObject(0);
					// get workManager from MuleMessage object in order to get flow name
					Object muleContext = ReflectionUtils.invokeMethodOnObject(muleMessage, "getMuleContext", true,
							getModuleFeedback());
					// If getMuleContext yields null, the lookup stops here and flowName stays
					// null.
					if (muleContext != null) {
						Object workManager = ReflectionUtils.invokeMethodOnObject(muleContext, "getWorkManager", true,
								getModuleFeedback());
						// A null work manager likewise leaves flowName null.
						if (workManager != null) {
							String name = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(),
									workManager, "name");
							// the flow name is the part between the square brackets
							if (name != null && !StringUtils.isEmpty(name)) {
								// For a name such as "pool[orders].x", splitting on "[" gives
								// "orders].x", and splitting that on "]" gives "orders". A name
								// without "[" throws an exception, which the catch below logs, and
								// then no violation is counted.
								flowName = name.split("\\[")[1].split("\\]")[0];
							}
						}
					}
					// Whatever was resolved, including null, is stored for later lookups.
					MuleFlowNameStore.storeFlowName(flowName);
				}

				// The value returned here, not the raw name, becomes the flow segment of the
				// metric path.
				flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);

				// Start constructing metricName Buffer
				// FORMAT -
				// Mule|Flows|<FlowName>|Policies|<PolicyName>:Violations Per Interval

				StringBuilder metricNameBuffer = new StringBuilder("Mule|Flows|");

				// <FlowName>
				metricNameBuffer.append(flowName);

				// Policies
				metricNameBuffer.append("|Policies|");

				// Policy Name
				metricNameBuffer.append(MuleGatewayConstants.OAUTH_POLICY);

				// Violations per Interval metric
				metricNameBuffer.append(":Violations Per Interval");

				// Adds one incident per failed call to the per-interval counter, which the agent
				// factory creates on first use.
				getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricNameBuffer.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();

			}
		} catch (Exception excp) {
			// The exception is caught and logged here, so it does not propagate into the traced
			// Mule call. The full stack trace is written only when debug logging is enabled.
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring OAuth2 Authentication policy: " + excp.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, excp.getMessage(), excp);
			}
		}

	}

	
	/**
	 * Runs before the traced call and counts every call, whatever its outcome. Comparing this
	 * counter with the violations counter gives the failure share per interval.
	 */
	public void ITracer_startTrace(int traceNumber, InvocationData invocationData) {
		try {

			// Retrieve Flow name from MuleFlowNameStore...
			String flowName = MuleFlowNameStore.getFlowName();

			// This is the same reflective lookup that finishTrace uses, so whichever method runs
			// first with an empty store fills it.
			if (flowName == null) {
				// get MuleMessage from first parameter
				Object muleMessage = invocationData.getInvocationParameterAsObject(0);
				// get workManager from MuleMessage object in order to get flow name
				Object muleContext = ReflectionUtils.invokeMethodOnObject(muleMessage, "getMuleContext", true,
						getModuleFeedback());
				if (muleContext != null) {
					Object workManager = ReflectionUtils.invokeMethodOnObject(muleContext, "getWorkManager", true,
							getModuleFeedback());
					if (workManager != null) {
						String name = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(),
								workManager, "name");
						// the flow name is the part between the square brackets
						if (name != null && !StringUtils.isEmpty(name)) {
							// With "pool[orders]" this gives "orders". If the name has no "[", an
							// exception is thrown, and the catch below logs it instead of counting
							// a request.
							flowName = name.split("\\[")[1].split("\\]")[0];
						}
					}
				}
				// Even a null result is stored.
				MuleFlowNameStore.storeFlowName(flowName);
			}

			// The clamped value is used as the flow segment of the metric path.
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);

			// Start constructing metricName Buffer
			// FORMAT -
			// Mule|Flows|<FlowName>|Policies|<PolicyName>:Requests Per Interval

			StringBuilder metricNameBuffer = new StringBuilder("Mule|Flows|");

			metricNameBuffer.append(flowName);
			metricNameBuffer.append("|Policies|");
			metricNameBuffer.append(MuleGatewayConstants.OAUTH_POLICY);
			metricNameBuffer.append(":Requests Per Interval");

			// Requests per Interval metric
			getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricNameBuffer.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();

		} catch (Exception excp) {
			// Logging failures here keeps them out of the traced call.
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring OAuth2 Authentication policy: " + excp.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, excp.getMessage(), excp);
			}
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	//Methods must be overriden as no implementation required.
	public void doOnStartTrace(int traceNumber, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	//Methods must be overriden as no implementation required.
	public void doOnEndTrace(int traceNumber, IStackElement stackElement, ITransactionElement transactionElement) {

	}
}
