/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;

public final class FilterController {

	private FilterController() {
	}

	/** Marks the thread's transaction as suppressed: no transaction trace is sent for it. */
	public static void supressTransactionTrace(InvocationData data) {
		ComponentTracer.current().suppress();
	}
}
