package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.correlation.MuleWorkContainer;
import com.dorratra.extensions.mule.correlation.MuleWorkManager;
import com.dorratra.extensions.mule.formatter.MuleGrizzlyWSBackendAdapter;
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
 * Tracer that formats the configured metrics and registers them, together
 * with the async handler and the outgoing correlation id, with the
 * MuleWorkManager.
 *
 */
public class MuleGrizzlyAsyncResponseInitTracer extends ASingleInstanceTracerFactoryHC {

	// property names
	private static final String METRIC2 = "metric.";

	// store metrics listed as PBDs
	private List<String> metrics;
	
	// adapter that formats the configured metrics
	private MuleGrizzlyWSBackendAdapter metricsAdapter;

	public MuleGrizzlyAsyncResponseInitTracer(IAgent agent, AttributeListing params, ProbeIdentification pid,
			Object sampleTracedObject) {
		super(agent, params, pid, sampleTracedObject);

		// read the metrics into this List, allowing as many
		// as defined by the property.n syntax
		int metricsCounter = 1;
		metrics = new ArrayList<String>();
		String metric = null;

		do {
			metric = params.get(METRIC2 + metricsCounter++);

			if (metric != null) {
				metrics.add(metric);
			}

		} while (metric != null);
		
		// load the metric adapter
		metricsAdapter = new MuleGrizzlyWSBackendAdapter(agent);
	}

	public void ITracer_startTrace(int tracerSlotId, InvocationData data) {
		// generate a "virtual stack" from the current one
		VirtualStack stack = new VirtualStack(getAgent());

		if (!stack.IBlameStack_isEmpty()) {

			// the async handler is the second invocation parameter
			Object asyncHandler = data.getInvocationParameterAsObject(1);

			// evaluate the invocation to populate the requested metrics
			List<String> formattedMetricList = new ArrayList<String>();

			// loop over collected metric PBDs
			for (String unformattedMetric : metrics) {
				String formattedMetric = metricsAdapter.formatMetric(unformattedMetric, data);
				formattedMetricList.add(formattedMetric);
			}

			// build a MuleWorkContainer
			MuleWorkContainer workContainer = new MuleWorkContainer(
					asyncHandler,
					new CorrelationId().getOutgoingCorrelationIdStrippedForHeader(), 
					formattedMetricList, 
					System.currentTimeMillis(), 
					true);

			// register the work with the work manager
			MuleWorkManager.registerWork(getAgent(), workContainer);
		}
	}

	public void ITracer_finishTrace(int tracerSlotId, InvocationData data) {

	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerSlotId, IStackElement stackElement) {

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	public void doOnStartTrace(int tracerSlotId, IStackElement thisStackElement,
			ITransactionElement thisTransactionElement) {

	}

	@Override
	public void doOnEndTrace(int tracerSlotId, IStackElement thisStackElement,
			ITransactionElement thisTransactionElement) {
	}

}
