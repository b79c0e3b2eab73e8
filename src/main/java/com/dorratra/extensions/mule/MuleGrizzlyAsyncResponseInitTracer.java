package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.correlation.MuleWorkContainer;
import com.dorratra.extensions.mule.correlation.MuleWorkManager;
import com.dorratra.extensions.mule.formatter.MuleGrizzlyWSBackendAdapter;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to render the outgoing HTTP Asynchronous handler instance for correlation.
 *
 * Tracer which will inject the events when async call will be executed/fired.
 * This will helps to match event and result by registering the correlation id,to the cache.
 * 
 * Tracer that formats the configured metrics and registers them, together
 * with the async handler and the outgoing correlation id, with the
 * MuleWorkManager.
 *
 */
public class MuleGrizzlyAsyncResponseInitTracer extends ASingleInstanceTracerFactoryHC {

	// property names
	private static final String METRIC_PREFIX = "metric.";
	// adapter that formats the configured metrics
	private MuleGrizzlyWSBackendAdapter metricsAdapter;
	// store metrics listed as PBDs
	private List<String> metrics;

	/* reads the metric.1, metric.2, ... parameters until the first missing one */
	public MuleGrizzlyAsyncResponseInitTracer(IAgent agent,
			AttributeListing initParams, ProbeIdentification probe,
			Object backend) {
		// Metrics are read from metric.1, metric.2, and so on, in order.
		super(agent, initParams, probe, backend);
		// read the metrics into this List, allowing as many
		// as defined by the property.n syntax
		int i = 1;
		metrics = new ArrayList<String>();
		String metric = null;
		do {
			// Reading stops at the first gap: with metric.1 and metric.3 set but no metric.2, only
			// metric.1 is collected.
			metric = initParams.get(METRIC_PREFIX + i++);
			if (metric != null) {
				metrics.add(metric);
			}
		} while (metric != null);
		// load the metric adapter
		this.metricsAdapter = new MuleGrizzlyWSBackendAdapter(agent);
	}
	
	/**
	 * 
	 * its called when trace will start and will store the call back/call able ids to the cache
	 */
	@Override
	public void ITracer_startTrace(int index, InvocationData data) {
		// generate a "virtual stack" from the current one
		VirtualStack vStack = new VirtualStack(getAgent());
		// If parent transaction isn't on stack, no way am I tracing
		if (vStack.IBlameStack_isEmpty()) {
			// With no parent transaction on the blame stack, no work is registered for this
			// handler.
			return;
		}
		// the async handler is the second invocation parameter
		Object handler = data.getInvocationParameterAsObject(1);	

		// evaluate the invocation to populate the requested metrics
		List<String> updatedMetrics = new ArrayList<String>();
		// loop over collected metric PBDs
		for(String metric : metrics) {
			// Formatted against this invocation's data, so each registration carries its own
			// values, in metric.N order.
			String updatedMetric = metricsAdapter.formatMetric(metric, data);
			// The container stores these values with the outgoing correlation id, the current time
			// and a key taken from the handler (invocation parameter 1).
			updatedMetrics.add(updatedMetric);
		}
		// build a MuleWorkContainer
		MuleWorkContainer muleWorkContainer = new MuleWorkContainer(MuleWorkManager.getWorkerHash(handler), new CorrelationId().getOutgoingCorrelationIdStrippedForHeader(), updatedMetrics, System.currentTimeMillis(), true);
		// register the work with the work manager
		MuleWorkManager.registerWork(getAgent(), muleWorkContainer);
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
		// do nothing
	}

	@Override
	public void doOnStartTrace(int index, IStackElement stack,
			ITransactionElement transaction) {
		// do nothing
	}

	@Override
	public void doOnEndTrace(int index, IStackElement stack,
			ITransactionElement transaction) {
		// do nothing
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Correlation is set up only when the agent runs in Mule 3; otherwise the tracer is off.
	 */
	@Override
	public boolean ITracerFactory_isShutoff() {
		//setting up correlation only when the agent is running in mule 3
		return !MuleUtils.isIsMule3();
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stack) {
		// do nothing
	}
}
