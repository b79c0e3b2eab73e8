/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

/** What the agent calls on each tracer of a probe for a traced call. */
public interface ITracer {

	void ITracer_startTrace(int index, InvocationData data);

	void ITracer_finishTrace(int index, InvocationData data);

	ReentrancyLevel ITracerFactory_getReentrancyLevel();

	boolean ITracerFactory_isShutoff();
}
