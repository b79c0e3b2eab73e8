package com.dorratra.extensions.mule.statistics;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports Mule flow and router statistics calls as metrics.
 */
public class MuleStatisticsCollectionTracer extends ASingleInstanceTracerFactoryHC {

	// Flow Error metrics
	private static final String FLOW_ERRORS = ":Flow Errors";
	private static final String EXECUTION_ERRORS = ":Execution Errors";

	// Flow Events metrics

	private static final String EVENTS_SYNCHRONOUS_EVENTS = "|Events:Synchronous Events";
	private static final String EVENTS_ASYNC_RECEIVED_EVENTS = "|Events:Async Received Events";
	private static final String EVENTS_DEQUEUED_EVENTS_PER_INTERVAL = "|Events:Dequeued Events Per Interval";
	private static final String EVENTS_EVENT_QUEUE_SIZE = "|Events:Event Queue Size";
	private static final String EVENTS_QUEUED_EVENTS_PER_INTERVAL = "|Events:Queued Events Per Interval";

	// Router Metrics
	private static final String CAUGHT_IN_CATCH_ALL_PER_INTERVAL = ":Caught in Catch All Per Interval";
	private static final String NOT_ROUTED_MESSAGES_PER_INTERVAL = ":Not Routed Messages Per Interval";
	private static final String ROUTED_MESSAGES_PER_INTERVAL = ":Routed Messages Per Interval";
	private static final String RECEIVED_MESSAGES_PER_INTERVAL = ":Received Messages Per Interval";

	// misc
	private Module module = new Module("MuleESB");

	private DataAccumulatorFactory dataAccumulatorFactory;

	public MuleStatisticsCollectionTracer(IAgent start, AttributeListing settings, ProbeIdentification probeId, Object runtime) {
		super(start, settings, probeId, runtime);
		dataAccumulatorFactory = getAgent().IAgent_getDataAccumulatorFactory();
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int IStackElement_stackDepth, IStackElement agent) {

	}

	public void ITracer_startTrace(int IStackElement_stackDepth, InvocationData invocationTracer) {
		String monitoredStatisticsClass = invocationTracer.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
		if ("FlowConstructStatistics".equals(monitoredStatisticsClass)) {
			handleFlowStatistics(invocationTracer);
		} else if ("RouterStatistics".equals(monitoredStatisticsClass)) {
			handleRouterStatistics(invocationTracer);
		} else {
			getAgent().IAgent_getModuleFeedback().error(module, "Received unidentified statistics class " + monitoredStatisticsClass);
		}
	}

	/**
	 * Stats events for routing
	 * 
	 * @param invocationTracer
	 */
	private void handleRouterStatistics(InvocationData invocationTracer) {
		Object statClass = invocationTracer.getInvocationObject();
		String methodName = null;
		try {
			Integer type = (Integer) ReflectionUtils.getFieldValueFromClass(statClass, statClass.getClass(), "type", false);
			methodName = invocationTracer.getProbeInformation().getProbeIdentification().getProbeMethodName();
			Object endpoint = invocationTracer.getInvocationParameterAsObject(0);
			Class immutableEndpointClass = Class.forName("org.mule.api.endpoint.ImmutableEndpoint", false, endpoint.getClass().getClassLoader());
			String name;
			if (immutableEndpointClass.isAssignableFrom(endpoint.getClass())) {
				name = (String) ReflectionUtils.invokeMethodOnObject(endpoint, "getName", true, getModuleFeedback());
			} else {
				name = endpoint.toString();
				if (name.indexOf('[') >= 0) {
					name = name.substring(0, name.indexOf('[')).trim();
				}

			}
			name = MuleUtils.formatToBeResourceSafe(name);
			String typeString = "undefined";
			switch (type) {
				case 1:
					typeString = "Inbound";
					break;
				case 2:
					typeString = "Outbound";
					break;
				case 3:
					typeString = "Response";
					break;
				case 4:
					typeString = "Binding";
					break;
			}
			StringBuilder metricPref = new StringBuilder("Mule|Routing|").append(typeString).append("|").append(name);
			initializeRouting(metricPref.toString());
			if ("incrementRoutedMessage".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPref + ROUTED_MESSAGES_PER_INTERVAL).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPref.append(RECEIVED_MESSAGES_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else if ("incrementNoRoutedMessage".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPref + NOT_ROUTED_MESSAGES_PER_INTERVAL).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPref.append(RECEIVED_MESSAGES_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else if ("incrementCaughtMessage".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPref.append(CAUGHT_IN_CATCH_ALL_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else {
				getAgent().IAgent_getModuleFeedback().error(module, "Invalid method received for Router statistics " + methodName);
			}
		} catch (Exception e) {
			getModuleFeedback().error(module, "Error reporting Statistics for method name " + methodName + ": " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}

	private void initializeRouting(String metricPrefix) {
		BlameStackSnapshot snapshot = new BlameStackSnapshot();
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPrefix + ROUTED_MESSAGES_PER_INTERVAL).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPrefix + RECEIVED_MESSAGES_PER_INTERVAL).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPrefix + NOT_ROUTED_MESSAGES_PER_INTERVAL).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricPrefix + CAUGHT_IN_CATCH_ALL_PER_INTERVAL).forceMetricToExist(snapshot);

	}

	/**
	 * Stats events for flows
	 * 
	 * @param invocationTracer
	 */
	private void handleFlowStatistics(InvocationData invocationTracer) {
		String methodName = invocationTracer.getProbeInformation().getProbeIdentification().getProbeMethodName();
		try {
			String name = extractNameFromInvocationData(invocationTracer, getModuleFeedback());
			name = ReflectionUtils.formatToBeResourceSafe(name);
			StringBuilder metricNamePrefix = new StringBuilder("Mule|Flows|").append(name);
			initialize(name);
			if ("incExecutionError".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix.append(EXECUTION_ERRORS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else if ("incFatalError".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix.append(FLOW_ERRORS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else if ("incReceivedEventSync".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix.append(EVENTS_SYNCHRONOUS_EVENTS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else if ("incQueuedEvent".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_QUEUED_EVENTS_PER_INTERVAL).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(metricNamePrefix.append(EVENTS_EVENT_QUEUE_SIZE).toString()).IIntegerFluctuatingCounterDataAccumulator_increment();
			} else if ("decQueuedEvent".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_DEQUEUED_EVENTS_PER_INTERVAL).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(metricNamePrefix.append(EVENTS_EVENT_QUEUE_SIZE).toString()).IIntegerFluctuatingCounterDataAccumulator_decrement();
			} else if ("addCompleteFlowExecutionTime".equals(methodName)) {
				// no metric is recorded for the flow execution time
			} else if ("incReceivedEventAsync".equals(methodName)) {
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_ASYNC_RECEIVED_EVENTS).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} else {
				if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module))
					getAgent().IAgent_getModuleFeedback().debug(module, "Invalid method received for Flow statistics " + methodName);
			}
		} catch (Exception e) {
			getModuleFeedback().error(module, "Error reporting Statistics for method name " + methodName + ": " + e.getMessage());
		}
	}

	private String extractNameFromInvocationData(InvocationData statisticsTracer, IModuleFeedbackChannel moduleFeedback) {
		String name = MuleFlowNameStore.getFlowName();
		try {
			if (name == null) {
				Object statisticsClass = statisticsTracer.getInvocationObject();
				name = (String) ReflectionUtils.invokeMethodOnObject(statisticsClass, "getName", true, moduleFeedback);
				if ("proxy".equalsIgnoreCase(name)) {
					Object flowConstructProcessor = ((InvocationData) statisticsTracer.getVirtualCursor().getTopOfStack()).getInvocationObject();
					Object flowConstruct = ReflectionUtils.getFieldValueOfObject(flowConstructProcessor.getClass(), flowConstructProcessor, "flowConstruct");
					name = MuleUtils.extractFlowFromConstruct(flowConstruct, getModuleFeedback());
				}
			}
			name = MuleFlowClampConfiguration.buildMetricClampValidation(name, statisticsTracer);
		} catch (Exception e) {
			getModuleFeedback().error(module, "Error while retrieving flow name from flowStatistics object: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled())
				getModuleFeedback().error(module, e.getMessage(), e);
		}
		return name;
	}

	private void initialize(String name) {
		String metricNamePrefix = "Mule|Flows|" + name;
		BlameStackSnapshot snapshot = new BlameStackSnapshot();
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EXECUTION_ERRORS).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + FLOW_ERRORS).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_SYNCHRONOUS_EVENTS).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_QUEUED_EVENTS_PER_INTERVAL).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_DEQUEUED_EVENTS_PER_INTERVAL).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(metricNamePrefix + EVENTS_EVENT_QUEUE_SIZE).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(metricNamePrefix + EVENTS_ASYNC_RECEIVED_EVENTS).forceMetricToExist(snapshot);

	}

	public void ITracer_finishTrace(int IStackElement_stackDepth, InvocationData invocationTracer) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return null;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void doOnStartTrace(int IStackElement_stackDepth, IStackElement agent, ITransactionElement IStackElement_parent) {
	}

	public void doOnEndTrace(int IStackElement_stackDepth, IStackElement agent, ITransactionElement IStackElement_parent) {
	}
}
