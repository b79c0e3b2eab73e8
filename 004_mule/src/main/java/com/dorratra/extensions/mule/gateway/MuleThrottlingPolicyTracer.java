package com.dorratra.extensions.mule.gateway;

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

	private Module module = new Module("MuleAPIGateway");

	public MuleThrottlingPolicyTracer(IAgent agent, 
			AttributeListing attributes, 
			ProbeIdentification probeIdentification,
			Object firstTracedObject) {
		super(agent, attributes, probeIdentification, firstTracedObject);
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int paramInt, IStackElement paramIStackElement) {
	}

	@Override
	public void doOnEndTrace(int arg0, IStackElement arg1, ITransactionElement arg2) {
	}

	@Override
	public void doOnStartTrace(int arg0, IStackElement arg1, ITransactionElement arg2) {
	}

	@Override
	public void ITracer_startTrace(int methodId, InvocationData data) {	
		
		try {
			
			//	Track basic Request Count
			final Object throttlingPolicy = data.getInvocationObject();
			final Object muleEvent = data.getInvocationParameterAsObject(0);
			final String flowName = MuleUtils.extractFlowFromEvent(muleEvent, data, this.getModuleFeedback());
			final String policyName = (String) ReflectionUtils.getFieldValueOfObject(throttlingPolicy.getClass(), throttlingPolicy, "policyName");
			
			String metricNameBase = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
			metricNameBase = metricNameBase + policyName;
			
			String metricName = metricNameBase + ":Requests Per Interval";
			this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		catch (Exception e) {			
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Throttling policy: "+e.getMessage());
			if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
		
	}

	@Override
	public void ITracer_finishTrace(int methodId, InvocationData data) {
		
		try {
			final Object throttlingResponse = data.getInvocationReturnValueAsObject();
			final Boolean processRequest = (Boolean) ReflectionUtils.invokeMethodOnObject(throttlingResponse, "process", true, getModuleFeedback());
				
			if ( !processRequest ) {

				//	Track policy violations
				final Object throttlingPolicy = data.getInvocationObject();
				final Object muleEvent = data.getInvocationParameterAsObject(0);
				final String flowName = MuleUtils.extractFlowFromEvent(muleEvent, data, this.getModuleFeedback());
				final String policyName = (String) ReflectionUtils.getFieldValueOfObject(throttlingPolicy.getClass(), throttlingPolicy, "policyName");
				
				String metricNameBase = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
				metricNameBase = metricNameBase + policyName;
				
				String metricName = metricNameBase + ":Violations Per Interval";
				this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}

		}
		catch (Exception e) {			
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Throttling policy: "+e.getMessage());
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
			return true;
		}

		// do not remove this tracer.
		return false;
		
	}	
	
}
