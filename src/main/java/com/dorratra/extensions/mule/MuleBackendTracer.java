package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class overrides {@link com.dorratra.introscope.agent.trace.BackendTracer BackendTracer} implementation so that it is
 * only shut off when the base tracer is shut off and the agent is not running in Mule3.
 * its is a Backend Tracer which is neither an async Backend nor an Backend with any ProbeNameFormatter.
 *
 */
public class MuleBackendTracer extends BackendTracer {

    public MuleBackendTracer(IAgent agent, AttributeListing initParams, ProbeIdentification probe, Object backend) {
        super(agent, initParams, probe, backend);
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
    	super.ITracer_startTrace(index, data);
    }
    
    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {
    	super.ITracer_finishTrace(index, data);
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Shut off only when the base tracer is off and the agent is not in Mule 3, so under Mule
        // 3 this tracer stays active even if the base tracer is off.
        if(super.ITracerFactory_isShutoff() && !MuleUtils.isIsMule3()) {
        	return true;
        }
        return false;
    }
}
