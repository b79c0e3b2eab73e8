/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call that gets its own metrics under its formatted name: average response time, responses per interval,
 * concurrent invocations, errors per interval and stall count. A call with blame status FRONTEND that starts on an
 * empty blame stack begins a new transaction on its thread.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {

	protected static final int FRONTEND = 1;
	protected static final int BACKEND = 2;
	private static final String METRIC_NAME = BlamePointTracer.class.getName() + ".name";

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int index, InvocationData data) {
		if (getBlameStatus() == FRONTEND && new VirtualStack(getAgent()).IBlameStack_isEmpty()) {
			ComponentTracer.begin();
		}
		VirtualStack.push(data);
		data.storeWallClockStartTime();
		String name = formatParameterizedName(data);
		data.put(METRIC_NAME + index, name);
		record(createConcurrentInvocationMetric(name + ":Concurrent Invocations"), 1);
		doOnStartTrace(index, data, getComponentTracer());
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
		VirtualStack.pop(data);
		IInvocationDataParameterCallback callback = data.getParameterCallback();
		if (callback != null) {
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			callback.IInvocationDataParameterCallback_addParameters(data, parameters);
			for (Map.Entry<String, Object> e : parameters.entrySet()) {
				getComponentTracer().addExtraParameter(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		String name = (String) data.get(METRIC_NAME + index);
		record(createTimerMetric(name + ":Average Response Time (ms)"), data.getWallClockElapsedTime());
		record(createPerIntervalMetric(name + ":Responses Per Interval"), 1);
		record(createConcurrentInvocationMetric(name + ":Concurrent Invocations"), -1);
		boolean failed = data.hasInvocationThrownException() || (subscribeToDownstreamErrors() && data.getErrorCount() > 0);
		record(createErrorsMetric(name + ":Errors Per Interval"), failed ? 1 : 0);
		if (subscribeToDownstreamStalls()) {
			record(createStallsMetric(name + ":Stall Count"), 0);
		}
		doOnEndTrace(index, data, getComponentTracer());
	}

	private static void record(AgentMetric[] metrics, long value) {
		for (AgentMetric metric : metrics) {
			metric.record(value);
		}
	}

	private AgentMetric[] metric(String name, int type) {
		return new AgentMetric[] { RepositoryFactory.unSafeGetMetricOfType(getAgent(), name, type, "Invalid Names:" + name) };
	}

	protected AgentMetric[] createTimerMetric(String name) { return metric(name, AgentMetric.DURATION); }
	protected AgentMetric[] createPerIntervalMetric(String name) { return metric(name, AgentMetric.INTERVAL_COUNTER); }
	protected AgentMetric[] createConcurrentInvocationMetric(String name) { return metric(name, AgentMetric.FLUCTUATING_COUNTER); }
	protected AgentMetric[] createErrorsMetric(String name) { return metric(name, AgentMetric.INTERVAL_COUNTER); }
	protected AgentMetric[] createStallsMetric(String name) { return metric(name, AgentMetric.AGGREGATING_FLUCTUATING_COUNTER); }

	protected boolean hasFrontend() { return VirtualStack.staticHasFrontBoundary(); }
	protected boolean hasContextualMetrics() { return false; }
	protected boolean subscribeToDownstreamErrors() { return false; }
	protected boolean subscribeToDownstreamStalls() { return false; }
	protected int getBlameStatus() { return 0; }
	public boolean canCacheTracerInstances() { return true; }

	public void doOnStartTrace(int index, IStackElement element, ITransactionElement transaction) {
	}

	public void doOnEndTrace(int index, IStackElement element, ITransactionElement transaction) {
	}

	protected void doOnAbortedTransactionEndTrace(int index, IStackElement element) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return calculateReentrancyLevel(ReentrancyLevel.kInstance);
	}

	/** Off when the tracer's 'shutoff' parameter says so. */
	public boolean ITracerFactory_isShutoff() {
		return Boolean.parseBoolean(getParameter("shutoff"));
	}
}
