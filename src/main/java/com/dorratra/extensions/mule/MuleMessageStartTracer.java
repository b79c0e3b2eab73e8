package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.extensions.mule.util.ReflectionUtilException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Extension to BlamePoint tracer, which will calculate active flow instances
 */
public class MuleMessageStartTracer extends BlamePointTracer {

	private Module module = new Module("MuleESB");

	public MuleMessageStartTracer(IAgent agent, AttributeListing params, ProbeIdentification pid,
			Object sampleTracedObject) {
		// The flow clamp configuration is loaded again each time a tracer instance is built.
		super(agent, params, pid, sampleTracedObject);

		// Loads the clamp flow configuration
		MuleFlowClampConfiguration.init(agent);
	}

	@Override
	public void ITracer_startTrace(int bciOffset, InvocationData data) {
		// The base blame-point trace starts first, so it runs even if flow resolution below fails.
		super.ITracer_startTrace(bciOffset, data);

		// retrieve the correlation information
		new CorrelationId();

		// retrieve the cached flow name
		String flowName = MuleFlowNameStore.getFlowName();

		// Only ReflectionUtilException is caught; other runtime exceptions from resolution or
		// clamping leave this method.
		try {
			// if unresolved, use 1-time resolution path to obtain.
			// Reflectively invoking to avoid dependency on mule
			// API classes
			if (flowName == null) {

				// The event context is invocation parameter 1, and its flow construct supplies the
				// flow name.
				Object context = data.getInvocationParameterAsObject(1);
				Object flowConstruct = MuleUtils.invoke(context, "getFlowConstruct");
				flowName = MuleUtils.extractFlowFromConstruct(flowConstruct, this.getModuleFeedback());

				// Cached so that later tracers in the same request, such as
				// MulePhaseProcessingTracer, reuse the name instead of resolving it again.
				MuleFlowNameStore.storeFlowName(flowName);
			}

			// apply the flow clamp configuration to the flow name
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);

			// build out metric and increment
			StringBuilder sb = new StringBuilder();
			// For a clamped flow name "orders" this gives "Mule|Flows|orders:Active Flow
			// Instances". The name must match the one MulePhaseProcessingTracer decrements at
			// EndProcessPhase.
			sb.append("Mule|Flows|") 
			  .append(flowName) 
			  .append(":Active Flow Instances");

			getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator(sb.toString())
					.IIntegerFluctuatingCounterDataAccumulator_increment();

		} catch (ReflectionUtilException e) {
			getAgent().IAgent_getModuleFeedback().error(module, "Error resolving Flow Name: " + e.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}

	}

}
