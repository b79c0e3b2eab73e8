package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class overrides {@link com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer MethodThrewErrorReportingTracer}
 * implementation so that it can be enabled for Mule3 only.
 * this will help to find those errors/exception which were getting throw in Mule mule3/mule flows
 *
 */
public class MuleMethodThrewErrorTracer extends MethodThrewErrorReportingTracer {

    public MuleMethodThrewErrorTracer(IAgent agent, AttributeListing initParams, ProbeIdentification probe, Object backend) {
        super(agent, initParams, probe, backend);
    }
    
    public boolean ITracerFactory_isShutoff() {
        // Unlike MuleBackendTracer, either condition alone shuts this tracer off, so it runs only
        // under Mule 3 and only while the base tracer is on.
        if(super.ITracerFactory_isShutoff() || !MuleUtils.isIsMule3()) {
        	return true;
        }
        return false;
    }
}
