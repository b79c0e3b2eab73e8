/*
 * Counts throttling-policy activity per Mule flow and policy as interval counter metrics. When the
 * traced call starts, it resolves the flow name and reads the policy name, then adds one to a
 * "Requests Per Interval" counter. When the call finishes, it asks the returned object's process
 * method for a result; when that result is false, it repeats the same lookups and adds one to a
 * "Violations Per Interval" counter. The flow name comes from MuleFlowNameStore if one is stored;
 * otherwise it is extracted from the event in the first argument and stored, so that later lookups
 * reuse it. Exceptions in either path are logged to the module feedback channel rather than
 * thrown.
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

public class MuleThrottlingPolicyTracer extends ASingleInstanceTracerFactoryHC {
	
	/**
	 * Feedback module under which this tracer's errors and debug traces are reported.
	 */
	private Module module = new Module("MuleAPIGateway");
		
	public MuleThrottlingPolicyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int traceNumber,IStackElement oTrace) {
		
	}
	
	@Override
	public void ITracer_startTrace(int traceNumber, InvocationData invocationData) {
		try {			
			//	Track basic Request Count
			Object throttlingPolicy = invocationData.getInvocationObject();
			// A name already in the store is used as is, so the event is only inspected when no
			// earlier step has stored a flow name.
			String flowName = MuleFlowNameStore.getFlowName();
			if(flowName == null) {
				Object muleEvent = invocationData.getInvocationParameterAsObject(0);
				// use default retrieving flow from MuleEvent
				flowName = MuleUtils.extractFlowFromEvent(muleEvent, invocationData, getModuleFeedback());
				MuleFlowNameStore.storeFlowName(flowName);
			}
			
			// The clamp check runs after the lookup, so a stored name and an extracted name are
			// treated alike.
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);
						
			// The policy object is read reflectively through its policyName field; a non-String
			// value throws a ClassCastException, which the catch below logs, and a null name
			// records nothing.
			String policyName = (String)ReflectionUtils.getFieldValueOfObject(throttlingPolicy.getClass(), throttlingPolicy, "policyName");
			if(policyName != null)
			{
				
				// For flow "orders" and policy "rate", the three appends yield
				// "Mule|Flows|orders|Policies|rate:Requests Per Interval".
				String metricName = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
				metricName = new StringBuilder(metricName).append(policyName).toString();
				metricName = new StringBuilder(metricName).append(":Requests Per Interval").toString();
			
				// Each traced start adds exactly one incident to the counter for the current
				// interval.
				getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
		catch(Exception e)
		{
			getAgent().IAgent_getModuleFeedback().error(module,new StringBuilder("Error monitoring Throttling policy: ").append(e.getMessage()).toString());
			if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) getAgent().IAgent_getModuleFeedback().debug(module,e.getMessage(), e);
		}
	}

	@Override
	public void ITracer_finishTrace(int traceNumber, InvocationData invocationData) {
		try 
		{			
			Object throttlingResponse = invocationData.getInvocationReturnValueAsObject();
			// The returned response is asked reflectively for process().
			Boolean processRequest = (Boolean)ReflectionUtils.invokeMethodOnObject(throttlingResponse, "process", true, getModuleFeedback());
			
			// Only an explicit false counts as a violation; a null result fails when it is unboxed
			// here, and the catch block logs that failure.
			if(processRequest == false)
			{
				//	Track policy violations
				Object throttlingPolicy = invocationData.getInvocationObject();
				String flowName = MuleFlowNameStore.getFlowName();
				if(flowName == null) {
					Object muleEvent = invocationData.getInvocationParameterAsObject(0);
					// use default retrieving flow from MuleEvent
					flowName = MuleUtils.extractFlowFromEvent(muleEvent, invocationData, getModuleFeedback());
					MuleFlowNameStore.storeFlowName(flowName);
				}
				
				flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);
				String policyName = (String)ReflectionUtils.getFieldValueOfObject(throttlingPolicy.getClass(), throttlingPolicy, "policyName");
				if(policyName != null)
				{
					String  metricName = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
						    metricName = new StringBuilder(metricName).append(policyName).toString();
						    // The name differs from the start path only in its ":Violations Per
						    // Interval" suffix, so both counters sit under the same policy node.
						    metricName = new StringBuilder(metricName).append(":Violations Per Interval").toString();
					
					getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			}
		}
		catch(Exception e)
		{
			getAgent().IAgent_getModuleFeedback().error(module, new StringBuilder("Error monitoring Throttling policy: ").append(e.getMessage()).toString());
			if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) getAgent().IAgent_getModuleFeedback().debug(module,e.getMessage(), e);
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
		return !MuleUtilityService.enableMuleAPIGateway();
	}

	@Override
	public void doOnStartTrace(int traceNumber, IStackElement oTrace, ITransactionElement oCurrentTransaction) {
	}

	@Override
	public void doOnEndTrace(int traceNumber, IStackElement oTrace, ITransactionElement oCurrentTransaction) {
	}

}
