/*
 * Counts requests and violations for Mule API Gateway threat protection policies, with one metric
 * node per flow and per policy class; the policy name is the probed class's runtime simple name.
 * ITracer_startTrace adds a request incident on every call. ITracer_finishTrace adds a violation
 * incident only when the probed method returns false. To find the flow, both methods check
 * MuleFlowNameStore first; otherwise they reflect from the first argument's Mule context to its
 * work manager, read the flow out of the manager's name, and store the result. Recording errors
 * are caught and logged, and the tracer is shut off while the gateway is disabled.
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

public class MuleThreatPolicyTracer extends ASingleInstanceTracerFactoryHC {

	private Module module = new Module("MuleAPIGateway");

	public MuleThreatPolicyTracer(IAgent agent, 
			AttributeListing attributes, 
			ProbeIdentification probeIdentification,
			Object firstTracedObject) {
		super(agent, attributes, probeIdentification, firstTracedObject);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int methodId, IStackElement stackElement) {
	}

	@Override
	public void doOnEndTrace(int methodId, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	@Override
	public void doOnStartTrace(int methodId, IStackElement stackElement, ITransactionElement transactionElement) {
	}

	@Override
	public void ITracer_startTrace(int methodId, InvocationData data) {	
		
		String workManagerName;
		// Fallback flow name, used and stored when the context, the work manager or its name is
		// null or empty.
		String flowName = "default";
		
		try {
			//	Policy name is the simple class name of the probed class
			String policyName = data.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
			
			// Retrieve Flow name from MuleFlowNameStore...
			String apiName = MuleFlowNameStore.getFlowName();

			// Nothing stored: reflect event.getMuleContext().getWorkManager() and read the
			// manager's name field; a null from either call leaves the default.
			if (apiName == null) {
				//	Derive flow from Work Manager
				final Object event = data.getInvocationParameterAsObject(0);
				final Object muleContext = ReflectionUtils.invokeMethodOnObject(event, "getMuleContext", true, getModuleFeedback());
				if (muleContext != null) {
					final Object workManager = ReflectionUtils.invokeMethodOnObject(muleContext, "getWorkManager", true, getModuleFeedback());
					if (workManager != null) {
						workManagerName = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(), workManager, "name");
						
						//	Extract Flow Name: the first bracketed part of the work manager name
						if (workManagerName != null && !StringUtils.isEmpty(workManagerName) ) {
							// For a manager name like pool[orders].worker, splitting on [ gives
							// pool and orders].worker, and splitting the second part on ] gives
							// orders. A name with no [ throws an index error, which the catch
							// below logs, and no request is counted.
							flowName = workManagerName.split("\\[")[1].split("\\]")[0];
						}
					}
				}
				// Stores either the derived name or the default, so the next lookup skips the
				// reflection.
				MuleFlowNameStore.storeFlowName(flowName);
			} else {
				flowName = apiName;
			}

			// Clamping happens after storing, so the store holds the raw name.
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);
			
			String metricNameBase = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
			// Policies are keyed by class name, so each probed policy class gets its own node, for
			// example Mule|Flows|orders|Policies|SomePolicy:Requests Per Interval.
			metricNameBase = metricNameBase + policyName;
			
			String metricName = metricNameBase + ":Requests Per Interval";
			this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		catch (Exception e) {			
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Threat Protection policy: "+e.getMessage());
			if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
		
	}

	@Override
	public void ITracer_finishTrace(int methodId, InvocationData data) {
		
		String workManagerName;
		String flowName = "default";
		
		try {
			// The probed method's return value is read as a Boolean. A non-Boolean return fails
			// this cast, and a null fails the comparison below; both end in the catch.
			Boolean policyResult = (Boolean) data.getInvocationReturnValueAsObject();
			
			// A false result counts as the policy rejecting the call; true records nothing.
			if (policyResult == false) {
				//	Policy name is the simple class name of the probed class
				String policyName = data.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
				
				// Retrieve Flow name from MuleFlowNameStore...
				String apiName = MuleFlowNameStore.getFlowName();

				if (apiName == null) {
					//	Derive flow from Work Manager
					final Object event = data.getInvocationParameterAsObject(0);
					final Object muleContext = ReflectionUtils.invokeMethodOnObject(event, "getMuleContext", true, getModuleFeedback());
					if (muleContext != null) {
						final Object workManager = ReflectionUtils.invokeMethodOnObject(muleContext, "getWorkManager", true, getModuleFeedback());
						if (workManager != null) {
							workManagerName = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(), workManager, "name");
							
							//	Extract Flow Name: the first bracketed part of the work manager name
							if (workManagerName != null && !StringUtils.isEmpty(workManagerName) ) {
								// Same bracket extraction as in ITracer_startTrace: the text
								// between the first [ and the next ].
								flowName = workManagerName.split("\\[")[1].split("\\]")[0];
							}
						}
					}
					MuleFlowNameStore.storeFlowName(flowName);
				} else {
					flowName = apiName;
				}

				flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);
				
				String metricNameBase = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
				metricNameBase = metricNameBase + policyName;
				
				// Only the violation counter changes here; unlike the security policy tracer, no
				// active flow instance counter is decremented.
				String metricName = metricNameBase + ":Violations Per Interval";
				this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
		catch (Exception e) {			
			// Errors are logged, not rethrown, so the tracer never raises an exception out of
			// finishTrace.
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Threat Protection policy: "+e.getMessage());
			if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Shut off this tracer when the Mule API Gateway is not enabled.
	 **/
	@Override
	public boolean ITracerFactory_isShutoff() {

		//	check if Mule API Gateway is enabled
		if( !MuleUtilityService.enableMuleAPIGateway() ) {
			// Gateway disabled, so this tracer is shut off for every policy class it covers.
			return true;
		}

		// do not remove this tracer.
		return false;
		
	}	
	
}
