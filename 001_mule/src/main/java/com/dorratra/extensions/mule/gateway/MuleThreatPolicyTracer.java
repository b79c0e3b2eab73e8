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

	public MuleThreatPolicyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object object) {
		super(agent, parameters, probeIdentification, object);
	}

	protected void doOnAbortedTransactionEndTrace(int traceNumber, IStackElement stackElement) {
		
	}

	public boolean ITracerFactory_isShutoff() {
		return !MuleUtilityService.enableMuleAPIGateway();
	}


	public void ITracer_finishTrace(int traceNumber, InvocationData invocationData) {
		try {
			boolean policySucceeded = (Boolean) invocationData.getInvocationReturnValueAsObject();


			if (!policySucceeded) {
				String policyName = invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();

				// Retrieve Flow name from MuleFlowNameStore...
				String flowName = MuleFlowNameStore.getFlowName();

				if (flowName == null) {
					Object muleMessage = invocationData.getInvocationParameterAsObject(0);
					Object muleContext = ReflectionUtils.invokeMethodOnObject(muleMessage, "getMuleContext", true,
							getModuleFeedback());
					if (muleContext != null) {
						Object workManager = ReflectionUtils.invokeMethodOnObject(muleContext, "getWorkManager", true,
								getModuleFeedback());
						if (workManager != null) {
							String name = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(),
									workManager, "name");
							if (name != null && !StringUtils.isEmpty(name)) {
								flowName = name.split("\\[")[1].split("\\]")[0];
							}
						}
					}
					MuleFlowNameStore.storeFlowName(flowName);
				}

				flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);

				StringBuilder metricNameBuffer = new StringBuilder("Mule|Flows|");

				metricNameBuffer.append(flowName);
				metricNameBuffer.append("|Policies|");
				metricNameBuffer.append(policyName);
				metricNameBuffer.append(":Violations Per Interval");

				getAgent().IAgent_getDataAccumulatorFactory()
						.safeGetLongIntervalCounterDataAccumulator(metricNameBuffer.toString())
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}

		} catch (Exception excp) {
			getAgent().IAgent_getModuleFeedback().error(module,
					"Error monitoring Threat Protection policy: " + excp.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, excp.getMessage(), excp);
			}
		}

	}

	public void ITracer_startTrace(int traceNumber, InvocationData invocationData) {
		try {


		String policyName = invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();

		// Retrieve Flow name from MuleFlowNameStore...
		String flowName = MuleFlowNameStore.getFlowName();

		if (flowName == null) {
			Object muleMessage = invocationData.getInvocationParameterAsObject(0);
			Object muleContext = ReflectionUtils.invokeMethodOnObject(muleMessage, "getMuleContext", true,
					getModuleFeedback());
			if (muleContext != null) {
				Object workManager = ReflectionUtils.invokeMethodOnObject(muleContext, "getWorkManager", true,
						getModuleFeedback());
				if (workManager != null) {
					String name = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(), workManager,
							"name");
					if (name != null && !StringUtils.isEmpty(name)) {
						flowName = name.split("\\[")[1].split("\\]")[0];
					}
				}
			}
			MuleFlowNameStore.storeFlowName(flowName);
		}

		flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, invocationData);

		StringBuilder metricNameBuffer = new StringBuilder("Mule|Flows|");

		metricNameBuffer.append(flowName);
		metricNameBuffer.append("|Policies|");
		metricNameBuffer.append(policyName);
		metricNameBuffer.append(":Requests Per Interval");

		getAgent().IAgent_getDataAccumulatorFactory()
				.safeGetLongIntervalCounterDataAccumulator(metricNameBuffer.toString())
				.ILongIntervalCounterDataAccumulator_addSingleIncident();

		}
		catch(Exception excp) {
			getAgent().IAgent_getModuleFeedback().error(module, "Error monitoring Threat Protection policy: " + excp.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, excp.getMessage(), excp);
		}
	}
}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public void doOnStartTrace(int traceNumber, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	public void doOnEndTrace(int traceNumber, IStackElement stackElement, ITransactionElement transactionElement) {

	}
}
