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
 * Tracer which will inject the events when async call will be executed/fired.
 * This will helps to match event and result by registering the correlation id,to the cache.
 * 
 *
 */
public class MuleGrizzlyAsyncResponseInitTracer extends ASingleInstanceTracerFactoryHC{

	private MuleGrizzlyWSBackendAdapter metricsAdapter;
	private List<String> metrics;
	
	private static final String METRIC_PREFIX = "metric.";
	/* reads the metric.1, metric.2, ... parameters until the first missing one */
	public MuleGrizzlyAsyncResponseInitTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);

		int i = 1;
		this.metrics = new ArrayList<String>();
		String metric = null;
		do {
			metric = paramAttributeListing.get(new StringBuilder().append(METRIC_PREFIX).append(i++).toString());
			if (metric != null)
				this.metrics.add(metric);
		} while (metric != null);

		metricsAdapter = new MuleGrizzlyWSBackendAdapter(paramIAgent);
		
	}
	
	/**
	 * 
	 * its called when trace will start and will store the call back/call able ids to the cache
	 */
	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		// If parent transaction isn't on stack, no way am I tracing
		VirtualStack stack = new VirtualStack(getAgent());
		if(!stack.IBlameStack_isEmpty()){
			Object invocationObject =  paramInvocationData.getInvocationParameterAsObject(1);
			List<String> metricList = new ArrayList<String>();
			for(String rawMetric : metrics){
				String formattedMetric = metricsAdapter.formatMetric(rawMetric, paramInvocationData);
				metricList.add(formattedMetric);
			}
			MuleWorkContainer workContainer = new MuleWorkContainer(invocationObject, new CorrelationId().getOutgoingCorrelationIdStrippedForHeader(), metricList, System.currentTimeMillis(), true);
			MuleWorkManager.registerWork(getAgent(), workContainer);	
		}
	}

	protected void doOnAbortedTransactionEndTrace(int paramInt, IStackElement paramIStackElement) {
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
	}

	public void doOnStartTrace(int paramInt, IStackElement paramIStackElement, ITransactionElement paramITransactionElement) {
	}

	public void doOnEndTrace(int paramInt, IStackElement paramIStackElement, ITransactionElement paramITransactionElement) {	
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
		if (!"3".equals(muleVersion)) {
			return true;
		}
		return false;
	}

}
