/*
 * Counts traffic through the Mule API Gateway security policy as agent metrics under each flow's
 * node. When the probed call starts, ITracer_startTrace resolves the flow name and adds one
 * incident to that flow's policy request counter. When the call finishes by throwing,
 * ITracer_finishTrace adds one violation and lowers the flow's active-instance counter by one.
 * Both methods look the flow name up in MuleFlowNameStore first; if it is missing, they parse it
 * from the first invocation argument and write it back to the store for later calls. Any exception
 * while recording is logged and swallowed, and the tracer reports itself shut off while the
 * gateway is disabled.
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

public class MuleSecurityPolicyTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Feedback module under which recording failures are logged as errors; the stack trace is
	 * added only when debug is on for this module.
	 */
	private Module module = new Module("MuleAPIGateway");

	public MuleSecurityPolicyTracer(IAgent agent, 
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
		
		try {
			
			//	Track basic Request Count
			// Retrieve Flow name from MuleFlowNameStore...
			String flowName = MuleFlowNameStore.getFlowName();

			// No name stored yet: parse it from the Mule event passed as argument 0, and cache it
			// so later lookups can skip the parsing.
			if (flowName == null) {
				final Object muleEvent = data.getInvocationParameterAsObject(0);
				flowName = MuleUtils.extractFlowFromEvent(muleEvent, data, this.getModuleFeedback());
				MuleFlowNameStore.storeFlowName(flowName);
			}

			// Clamping happens after caching, so the store keeps the unclamped name and every call
			// clamps it again.
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);
			
			// For a flow named orders this builds Mule|Flows|orders|Policies| followed by the
			// security policy constant, and the metric suffix then follows after a colon.
			String metricNameBase = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
			metricNameBase = metricNameBase + MuleGatewayConstants.SECURITY_POLICY;
			
			String metricName = metricNameBase + ":Requests Per Interval";
			this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		catch (Exception e) {			
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Basic Security policy: "+e.getMessage());
			if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
		
	}

	@Override
	public void ITracer_finishTrace(int methodId, InvocationData data) {
		
		try {
			
			// Only calls that ended by throwing count as violations; a normal return records
			// nothing here.
			if (data.hasInvocationThrownException() ) {

				//	Track policy violations
				// Retrieve Flow name from MuleFlowNameStore...
				String flowName = MuleFlowNameStore.getFlowName();

				if (flowName == null) {
					final Object muleEvent = data.getInvocationParameterAsObject(0);
					flowName = MuleUtils.extractFlowFromEvent(muleEvent, data, this.getModuleFeedback());
					MuleFlowNameStore.storeFlowName(flowName);
				}

				flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);
				
				String metricNameBase = new StringBuilder("Mule|Flows|").append(flowName).append("|Policies|").toString();
				metricNameBase = metricNameBase + MuleGatewayConstants.SECURITY_POLICY;
				
				String metricName = metricNameBase + ":Violations Per Interval";
				this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();

				// Decrement Active flow instances
				StringBuilder activeFlowInstanceMetricName = new StringBuilder("Mule|Flows|");
				// Uses the same clamped flow as the violation metric, for example
				// Mule|Flows|orders:Active Flow Instances, and each throwing call lowers this
				// counter by exactly one.
				activeFlowInstanceMetricName.append(flowName);
				activeFlowInstanceMetricName.append(":Active Flow Instances");

				getAgent().IAgent_getDataAccumulatorFactory()
						.safeGetIntegerFluctuatingCounterDataAccumulator(activeFlowInstanceMetricName.toString())
						.IIntegerFluctuatingCounterDataAccumulator_decrement();
				
			}

		}
		catch (Exception e) {			
			// Failures are logged rather than rethrown, so an error in building or recording a
			// metric does not propagate out of the tracer.
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Basic Security policy: "+e.getMessage());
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
			// Gateway disabled, so this tracer reports itself shut off; while the gateway is
			// enabled, false is returned instead.
			return true;
		}

		// do not remove this tracer.
		return false;
		
	}	
	
}
