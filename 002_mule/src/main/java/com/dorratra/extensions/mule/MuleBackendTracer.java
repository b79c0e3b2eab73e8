package com.dorratra.extensions.mule;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * its is a Backend Tracer which is neither an async Backend nor an Backend with any ProbeNameFormatter.
 * <li><b>NOTE</b>:- isShutOff only reports shut off when the base tracer is shut off and the Mule version is not 3.x
 * 
 */
public class MuleBackendTracer extends BackendTracer {

	public MuleBackendTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification,
			Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification, paramObject);
	}

	public void ITracer_startTrace(int paramInt,InvocationData paramInvocationData) {
		super.ITracer_startTrace(paramInt, paramInvocationData);
	}

	public void ITracer_finishTrace(int paramInt,InvocationData paramInvocationData) {
		super.ITracer_finishTrace(paramInt, paramInvocationData);
	}

	public boolean ITracerFactory_isShutoff() {
		if (super.ITracerFactory_isShutoff()) {
			String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
			if (!"3".equals(muleVersion)) {
				return true;
			}
		}
		return false;
	}

}
