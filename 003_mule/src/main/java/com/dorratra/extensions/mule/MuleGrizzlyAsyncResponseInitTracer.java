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
 */
public class MuleGrizzlyAsyncResponseInitTracer extends ASingleInstanceTracerFactoryHC {

	private static final String METRIC_PREFIX = "metric.";
	private MuleGrizzlyWSBackendAdapter metricsAdapter;
	private List<String> metrics;

	public MuleGrizzlyAsyncResponseInitTracer(IAgent agent,
			AttributeListing initParams, ProbeIdentification probe,
			Object backend) {
		super(agent, initParams, probe, backend);
		int i = 1;
		metrics = new ArrayList<String>();
		String metric = null;
		do {
			metric = initParams.get(METRIC_PREFIX + i++);
			if (metric != null) {
				metrics.add(metric);
			}
		} while (metric != null);
		this.metricsAdapter = new MuleGrizzlyWSBackendAdapter(agent);
	}
	
	@Override
	public void ITracer_startTrace(int index, InvocationData data) {
		VirtualStack vStack = new VirtualStack(getAgent());
		if (vStack.IBlameStack_isEmpty()) {
			return;
		}
		Object handler = data.getInvocationParameterAsObject(1);	

		List<String> updatedMetrics = new ArrayList<String>();
		for(String metric : metrics) {
			String updatedMetric = metricsAdapter.formatMetric(metric, data);
			updatedMetrics.add(updatedMetric);
		}
		MuleWorkContainer muleWorkContainer = new MuleWorkContainer(MuleWorkManager.getWorkerHash(handler), new CorrelationId().getOutgoingCorrelationIdStrippedForHeader(), updatedMetrics, System.currentTimeMillis(), true);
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
