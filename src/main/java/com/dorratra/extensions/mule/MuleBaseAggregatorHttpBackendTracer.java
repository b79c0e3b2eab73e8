/*
 * Narrows the aggregating HTTP backend tracer so it stays active only when its base tracer is
 * active and the agent is flagged as Mule 3; any other combination reports it shut off.
 */
package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.tracer.BaseAggregatorHttpBackendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class overrides {@link com.dorratra.introscope.agent.trace.backend.http.tracer.BaseAggregatorHttpBackendTracer BaseAggregatorHttpBackendTracer}
 * implementation so that it is enabled <b>ONLY</b> for Mule3.
 *
 */
public class MuleBaseAggregatorHttpBackendTracer extends BaseAggregatorHttpBackendTracer {

	public MuleBaseAggregatorHttpBackendTracer(IAgent agent,
			AttributeListing initParams, ProbeIdentification probe,
			Object backend) {
		super(agent, initParams, probe, backend);
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
        // The Mule 3 flag comes from MuleBootstrapTracer's version read. For example, an active
        // base tracer on Mule 4 still returns true.
        if(!super.ITracerFactory_isShutoff() && MuleUtils.isIsMule3()) {
        	return false;
        }
        return true;
	}

}
