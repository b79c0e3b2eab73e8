/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The current transaction of a thread: its parameters, the backends it called, its correlation data. */
public class ComponentTracer implements ITransactionElement {

	private static final ThreadLocal<ComponentTracer> CURRENT = new ThreadLocal<ComponentTracer>();

	private final Map<String, String> rootParameters = new LinkedHashMap<String, String>();
	private final Map<String, String> extraParameters = new LinkedHashMap<String, String>();
	private final List<String> backends = new ArrayList<String>();
	private final CrossProcessDataCache crossProcessDataCache = new CrossProcessDataCache();
	private boolean suppressed;

	/** This thread's transaction, begun on first use. */
	public static ComponentTracer current() {
		ComponentTracer tracer = CURRENT.get();
		return tracer == null ? begin() : tracer;
	}

	/** Begins a new transaction on this thread. */
	public static ComponentTracer begin() {
		ComponentTracer tracer = new ComponentTracer();
		CURRENT.set(tracer);
		return tracer;
	}

	public void addRootParameter(String key, String value) { rootParameters.put(key, value); }
	public void addExtraParameter(String key, String value) { extraParameters.put(key, value); }
	public CrossProcessDataCache getCrossProcessDataCache() { return crossProcessDataCache; }
	public Object[] getDefaultBackendData() { return backends.toArray(); }

	public void addBackend(String name) { backends.add(name); }
	public void suppress() { suppressed = true; }

	public Map<String, String> getRootParameters() { return rootParameters; }
	public Map<String, String> getExtraParameters() { return extraParameters; }
	public boolean isSuppressed() { return suppressed; }
}
