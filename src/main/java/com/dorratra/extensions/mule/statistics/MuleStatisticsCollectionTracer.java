/*
 * Turns calls on Mule statistics objects into metrics. startTrace chooses a handler from the
 * probe's runtime simple class name: FlowConstructStatistics calls go to the flow handler,
 * RouterStatistics calls go to the router handler, and any other class is logged as an error. Each
 * handler builds a metric prefix, either Mule|Flows|<flow> or Mule|Routing|<type>|<endpoint>. It
 * first forces that prefix's whole metric set to exist, then updates the counter that matches the
 * probed method name. Flow names come from MuleFlowNameStore when one is set; otherwise they come
 * from the statistics object or, for proxy statistics, from the invocation at the top of the
 * stack.
 */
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
	
	/**
	 * Statistics metrics for Flows 
	 */
	private static final String FLOW_ERRORS = ":Flow Errors";
	/**
	 * Error suffixes start with ":" and so attach directly to the flow node, for example
	 * "Mule|Flows|orders:Execution Errors".
	 */
	private static final String EXECUTION_ERRORS = ":Execution Errors";	
	
	/** 
	 * Event metrics for flows
	 */
	private static final String EVENTS_SYNCHRONOUS_EVENTS = "|Events:Synchronous Events";
	/**
	 * Event suffixes start with "|Events:", which places them under an Events child node, for
	 * example "Mule|Flows|orders|Events:Async Received Events".
	 */
	private static final String EVENTS_ASYNC_RECEIVED_EVENTS = "|Events:Async Received Events";	
	private static final String EVENTS_DEQUEUED_EVENTS_PER_INTERVAL = "|Events:Dequeued Events Per Interval";
	/**
	 * Queue size is the only fluctuating counter: incQueuedEvent raises it and decQueuedEvent
	 * lowers it, while every other suffix names an interval counter.
	 */
	private static final String EVENTS_EVENT_QUEUE_SIZE = "|Events:Event Queue Size";
	private static final String EVENTS_QUEUED_EVENTS_PER_INTERVAL = "|Events:Queued Events Per Interval";
	
	/**
	 * Router Statistics
	 */
	private static final String CAUGHT_IN_CATCH_ALL_PER_INTERVAL = ":Caught in Catch All Per Interval";
	private static final String NOT_ROUTED_MESSAGES_PER_INTERVAL = ":Not Routed Messages Per Interval";
	private static final String ROUTED_MESSAGES_PER_INTERVAL = ":Routed Messages Per Interval";
	private static final String RECEIVED_MESSAGES_PER_INTERVAL = ":Received Messages Per Interval";
	
	/**
	 * Feedback module, named "MuleESB", used for every error, warning and debug message of this
	 * tracer.
	 */
	private Module module;
	private DataAccumulatorFactory dataAccumulatorFactory;
	
	public MuleStatisticsCollectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.module = new Module("MuleESB");
		// The factory is fetched once at construction and reused for every metric lookup and
		// creation below.
		this.dataAccumulatorFactory = getAgent().IAgent_getDataAccumulatorFactory();
	}
	
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// The tracer is never shut off, whatever the configuration.
		return false;
	}

	@Override
	public void doOnEndTrace(int traceNumber, IStackElement oTrace, ITransactionElement oCurrentTransaction) {
	}

	@Override
	public void doOnStartTrace(int traceNumber, IStackElement oTrace,ITransactionElement oCurrentTransaction) {
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int traceNumber, IStackElement oStackElement) {
	}

	/**
	 * All metrics are recorded when the traced call starts, so nothing is done when it finishes.
	 */
	public void ITracer_finishTrace(int traceNumber, InvocationData invocationData) {		
	}

	public void ITracer_startTrace(int traceNumber, InvocationData invocationData) {
		
		// The runtime simple class name is compared exactly and case-sensitively against the two
		// supported statistics classes.
		String monitoredStatisticsClass =  invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
		
		// Flow statistics
		if("FlowConstructStatistics".equals(monitoredStatisticsClass)) 
		{
			handleFlowStatistics(invocationData);
		}
		// Router statistics
		else if("RouterStatistics".equals(monitoredStatisticsClass))
		{
			handleRouterStatistics(invocationData);
		}
		else
		{
			getAgent().IAgent_getModuleFeedback().error(module,new StringBuilder("Received unidentified statistics class ").append(monitoredStatisticsClass).toString());
		}
	}

	/**
	 * Stats events for routing
	 */
	private void handleRouterStatistics(InvocationData data) 
	{
		Object routerStatistics = data.getInvocationObject();
		String methodName = null;
		try
		{
			// The router's "type" field selects the routing category; a null value makes the
			// switch below throw a NullPointerException, which the catch block logs.
			Integer type = (Integer) ReflectionUtils.getFieldValueFromClass(routerStatistics, routerStatistics.getClass(), "type", false);
			methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
						
			Object endpoint = data.getInvocationParameterAsObject(0);
			
			// Endpoints implementing ImmutableEndpoint are asked for their name via reflection;
			// otherwise the name is taken from the string form, cut before any "[".
			String name = null;
			// The interface is looked up through the endpoint's own class loader without being
			// initialized; if that loader cannot see it, ClassNotFoundException reaches the catch
			// block and nothing is recorded.
			Class immutableEndpointClass = Class.forName("org.mule.api.endpoint.ImmutableEndpoint", false, endpoint.getClass().getClassLoader());
			
			if(immutableEndpointClass.isAssignableFrom(endpoint.getClass()))
			{
				name = (String)ReflectionUtils.invokeMethodOnObject(endpoint, "getName", true, getModuleFeedback());
			}
			else
			{
				name = endpoint.toString();
				// Only the text before the first "[" is kept and trimmed, so "orderQueue
				// [started]" becomes "orderQueue".
				if(name.indexOf('[') >= 0) name = name.substring(0, name.indexOf('[')).trim();
			}			
			name = MuleUtils.formatToBeResourceSafe(name);
			
			// Types 1 to 4 map to named categories; 5 and any other value keep "undefined".
			String typeString = "undefined";
			switch(type)
			{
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
				case 5:
				default:
					break;
			}
			
			// For an inbound endpoint named orderQueue, the prefix is
			// "Mule|Routing|Inbound|orderQueue".
			String metricPref = new StringBuilder("Mule|Routing|").append(typeString).append("|").append(name).toString();
			// Creating all four router metrics on every call means an endpoint shows its full set
			// even if only one counter is ever incremented.
			initializeRouting(metricPref);
			
			if("incrementRoutedMessage".equals(methodName)) 
			{
				// Routed and not-routed messages are both also counted as received, so received
				// equals their sum; catch-all messages are not added to received.
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPref).append(ROUTED_MESSAGES_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPref).append(RECEIVED_MESSAGES_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			else if("incrementNoRoutedMessage".equals(methodName)) 
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPref).append(NOT_ROUTED_MESSAGES_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPref).append(RECEIVED_MESSAGES_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			else if("incrementCaughtMessage".equals(methodName))
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPref).append(CAUGHT_IN_CATCH_ALL_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} 
			else
			{
				// An unknown method name is logged only after initializeRouting has already
				// created the metrics for this endpoint.
				getAgent().IAgent_getModuleFeedback().error(module,new StringBuilder("Invalid method received for Router statistics ").append(methodName).toString());
			}
		}
		catch(Exception e)
		{
			getModuleFeedback().error(module,new StringBuilder("Error reporting Statistics for method name ").append(methodName).append(": ").append(e.getMessage()).toString());
			if(getModuleFeedback().isDebugEnabled(module)) getModuleFeedback().debug(module, e.getMessage(), e);
			
		}
	}

	private void initializeRouting(String metricPrefix) 
	{
		// One snapshot is shared by the four metric creations.
		BlameStackSnapshot snapshot = new BlameStackSnapshot();
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPrefix).append(ROUTED_MESSAGES_PER_INTERVAL).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPrefix).append(RECEIVED_MESSAGES_PER_INTERVAL).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPrefix).append(NOT_ROUTED_MESSAGES_PER_INTERVAL).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricPrefix).append(CAUGHT_IN_CATCH_ALL_PER_INTERVAL).toString()).forceMetricToExist(snapshot);
	}

	/**
	 * Stats events for flows
	 */
	private void handleFlowStatistics(InvocationData data) 
	{
				
		// The method name is read before the try block so that the error message in the catch can
		// include it.
		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		try 
		{			
			String name = extractNameFromInvocationData(data, getModuleFeedback());
			
			name = ReflectionUtils.formatToBeResourceSafe(name);
			String metricNamePrefix = new StringBuilder("Mule|Flows|").append(name).toString();
						
			// With no flow name found, the method returns before any metric is created or updated.
			if(name == null) return;
			// All seven flow metrics are created before the one matching the method name is
			// updated.
			initialize(name);	
			
			if("incExecutionError".equals(methodName))
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EXECUTION_ERRORS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			else if("incFatalError".equals(methodName)) 
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(FLOW_ERRORS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			else if("incReceivedEventSync".equals(methodName))
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_SYNCHRONOUS_EVENTS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			else if("incQueuedEvent".equals(methodName))
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_QUEUED_EVENTS_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				// Queuing both counts the event for the interval and raises the live queue size;
				// decQueuedEvent below does the reverse.
				dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_EVENT_QUEUE_SIZE).toString()).IIntegerFluctuatingCounterDataAccumulator_increment();
			}
			else if("decQueuedEvent".equals(methodName))
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_DEQUEUED_EVENTS_PER_INTERVAL).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_EVENT_QUEUE_SIZE).toString()).IIntegerFluctuatingCounterDataAccumulator_decrement();
			}
			else if("addCompleteFlowExecutionTime".equals(methodName))
			{
				// Nothing to do
			}
			else if("incReceivedEventASync".equals(methodName))
			{
				dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_ASYNC_RECEIVED_EVENTS).toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			else if(getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) getAgent().IAgent_getModuleFeedback().debug(module,new StringBuilder("Invalid method received for Flow statistics ").append(methodName).toString());			
		}
		catch (Exception e) 
		{
			getModuleFeedback().error(module,new StringBuilder("Error reporting Statistics for method name ").append(methodName).append(": ").append(e.getMessage()).toString());
		}		
	}
	
	private String extractNameFromInvocationData(InvocationData data,IModuleFeedbackChannel moduleFeedback) 
	{
		// A stored flow name takes precedence, and the statistics object is consulted only when
		// none is stored; unlike the throttling tracer, this method never stores the name it
		// finds.
		String name = MuleFlowNameStore.getFlowName();
		try 
		{
			if(name == null) 
			{				
				Object flowStatistics = data.getInvocationObject();
				name = (String) ReflectionUtils.invokeMethodOnObject(flowStatistics, "getName", true, moduleFeedback);
			
				// Statistics named "proxy" (in any letter case) carry no flow name of their own,
				// so the name is reset and looked up elsewhere.
				if("proxy".equalsIgnoreCase(name)) 
				{
					name = null;
					// Proxy statistics carry no flow name: extract it from the FlowConstruct object stored at the processor
					InvocationData dataFromStack = (InvocationData) data.getVirtualCursor().getTopOfStack();
					if(dataFromStack != null) 
					{
						Object flowConstructProcessor = dataFromStack.getInvocationObject();
						if(flowConstructProcessor != null) 
						{
							Object flowConstruct = ReflectionUtils.getFieldValueOfObject(flowConstructProcessor.getClass(), flowConstructProcessor, "flowConstruct");
							
							name = MuleUtils.extractFlowFromConstruct(flowConstruct, getModuleFeedback());
						}
					}
				} 
			}
			// The clamp check applies to whichever source produced the name.
			name = MuleFlowClampConfiguration.buildMetricClampValidation(name, data);
		} 
		catch (Exception e) 
		{
			// On failure, the name is returned as it stood when the exception occurred, which may
			// be null or a name that has not been clamped.
			getModuleFeedback().warn(module,new StringBuilder("Couldn't retrieve flow name from flowStatistics object: ").append(e.getMessage()).toString());
			if(getModuleFeedback().isDebugEnabled(module)) getModuleFeedback().debug(module, e.getMessage(), e);

		}
		return name;
	}

	private void initialize(String name) {
		
		// The name arrives already resource-safe, so these metrics match the ones
		// handleFlowStatistics updates.
		String metricNamePrefix = new StringBuilder("Mule|Flows|").append(name).toString();
		
		// initialize 
		BlameStackSnapshot snapshot = new BlameStackSnapshot();
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EXECUTION_ERRORS).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(FLOW_ERRORS).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_SYNCHRONOUS_EVENTS).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_QUEUED_EVENTS_PER_INTERVAL).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_DEQUEUED_EVENTS_PER_INTERVAL).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_EVENT_QUEUE_SIZE).toString()).forceMetricToExist(snapshot);
		dataAccumulatorFactory.safeGetLongIntervalCounterDataAccumulator(new StringBuilder(metricNamePrefix).append(EVENTS_ASYNC_RECEIVED_EVENTS).toString()).forceMetricToExist(snapshot);
	}

}
