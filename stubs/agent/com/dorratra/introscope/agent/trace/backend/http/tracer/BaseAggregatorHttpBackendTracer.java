/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/** An HTTP backend. */
public class BaseAggregatorHttpBackendTracer extends BackendTracer {

	public BaseAggregatorHttpBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
}
