/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;

import java.util.Map;

/**
 * The current thread's correlation. Its outgoing form is the id followed by the params-out, comma separated
 * ("id,key=value,..."); adopting such a string on another thread carries the correlation there.
 */
public class CorrelationId {

	private final CrossProcessDataCache cache = ComponentTracer.current().getCrossProcessDataCache();

	/** The thread's correlation; one is made when it has none. */
	public CorrelationId() {
		if (cache.getCorrelationID() == null) {
			cache.setCorrelationID(GUIDGenerator.getInstance().generateKey());
		}
	}

	public CorrelationId(String outgoing) {
		this(outgoing, false);
	}

	/** Adopts an outgoing correlation on this thread: its id, and its params as params-in. */
	public CorrelationId(String outgoing, boolean root) {
		String[] parts = outgoing.split(",");
		cache.setCorrelationID(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				cache.getParamsIn().put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		StringBuilder sb = new StringBuilder(cache.getCorrelationID());
		for (Map.Entry<String, String> e : cache.getParamsOut().entrySet()) {
			sb.append(',').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
