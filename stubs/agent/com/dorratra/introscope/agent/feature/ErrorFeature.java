/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Error reporting: each error is kept as a plain record ("kind: text") that a run reads with getRecords(). */
public final class ErrorFeature {

	private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<String>());

	private ErrorFeature() {
	}

	/** An error qualifies when there is something to report and the transaction is not suppressed. */
	public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable t, String message) {
		return (t != null || message != null) && !ComponentTracer.current().isSuppressed();
	}

	public static void decorateTransactionsWithError(InvocationData data, String message) {
		ComponentTracer.current().addRootParameter("Error", message);
	}

	public static void incrementErrorMetric(IStackElement element) {
		((InvocationData) element).incrementErrorMetric();
	}

	public static void constructAndSendErrorSnapshotToServer(IStackElement element, String message, IAgent agent) {
		RECORDS.add("snapshot: " + message);
	}

	public static void constructAndSendErrorSnapshotToServer(IStackElement element, Throwable t, String message, IAgent agent) {
		RECORDS.add("snapshot: " + (message != null ? message : String.valueOf(t)));
	}

	public static List<String> getRecords() {
		return RECORDS;
	}
}
