package com.dorratra.extensions.mule;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backend.http.tracer.BaseAggregatorHttpBackendTracer;
import com.dorratra.util.properties.AttributeListing;

public class MuleBaseAggregatorHttpBackendTracer extends
		BaseAggregatorHttpBackendTracer {

	public MuleBaseAggregatorHttpBackendTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification probeIdentification, Object probeObjectReference) {
				super(agent, attributes, probeIdentification, probeObjectReference);
	}

	public boolean ITracerFactory_isShutoff(){
		if(!super.ITracerFactory_isShutoff()){
			String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
			if("3".equals(muleVersion)){
				return false;
			}
		}
		return true;
	}
	
}
