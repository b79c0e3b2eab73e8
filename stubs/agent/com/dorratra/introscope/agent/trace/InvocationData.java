/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.HashMap;
import java.util.Map;

/** One traced call: its probe, invocation object, parameters, and afterwards its return value or thrown exception. */
public class InvocationData implements IStackElement {

	private final ProbeInformation probeInformation;
	private final Object invocationObject;
	private final Object[] parameters;
	private final Map<Object, Object> values = new HashMap<Object, Object>();
	private Object returnValue;
	private Throwable thrown;
	private long startTime;
	private int errorCount;
	private int frontBoundaries;
	private IInvocationDataParameterCallback parameterCallback;
	private ITransactionElement lastFrontendCursor;

	public InvocationData(ProbeIdentification probe, Object invocationObject, Object... parameters) {
		this.probeInformation = new ProbeInformation(probe);
		this.invocationObject = invocationObject;
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	public static class ProbeInformation {
		private final ProbeIdentification probe;

		ProbeInformation(ProbeIdentification probe) {
			this.probe = probe;
		}

		public ProbeIdentification getProbeIdentification() {
			return probe;
		}
	}

	public ProbeInformation getProbeInformation() { return probeInformation; }
	public Object getInvocationObject() { return invocationObject; }
	public Object getInvocationParameterAsObject(int index) { return parameters[index]; }
	public boolean hasInvocationParametersAvailable() { return parameters.length > 0; }
	public int getInvocationParameterCount() { return parameters.length; }
	public Object getInvocationReturnValueAsObject() { return returnValue; }
	public boolean hasInvocationThrownException() { return thrown != null; }
	public Throwable getInvocationThrownException() { return thrown; }

	/** What the traced method returned or threw: set by the agent before the tracers finish. */
	public void setInvocationResult(Object returnValue, Throwable thrown) {
		this.returnValue = returnValue;
		this.thrown = thrown;
	}

	public Object get(Object key) { return values.get(key); }
	public void put(Object key, Object value) { values.put(key, value); }

	public void storeWallClockStartTime() { startTime = System.currentTimeMillis(); }
	public long getWallClockElapsedTime() { return System.currentTimeMillis() - startTime; }

	public void setParameterCallback(IInvocationDataParameterCallback callback) { parameterCallback = callback; }
	public IInvocationDataParameterCallback getParameterCallback() { return parameterCallback; }

	public VirtualStack getVirtualCursor() { return new VirtualStack(this); }

	public void incrementErrorMetric() { errorCount++; }
	public int getErrorCount() { return errorCount; }

	public void setLastFrontendCursor(ITransactionElement element) { lastFrontendCursor = element; }
	public void setFrontBoundary(int tracerIndex) { frontBoundaries++; }
	public void unsetFrontBoundary(int tracerIndex) { frontBoundaries--; }
	public boolean hasFrontBoundary() { return frontBoundaries > 0; }
}
