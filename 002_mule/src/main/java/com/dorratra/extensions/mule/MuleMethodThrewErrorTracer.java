package com.dorratra.extensions.mule;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

	/**
	 * this will help to find those errors/exception which were getting throw in Mule mule3/mule flows
	 * 
	 * */
	
	/* The Agent's error reporting tracer, enabled only if the Mule version is 3.x */
	public class MuleMethodThrewErrorTracer extends MethodThrewErrorReportingTracer {

		public MuleMethodThrewErrorTracer(IAgent paramIAgent,
				AttributeListing paramAttributeListing,
				ProbeIdentification paramProbeIdentification, Object paramObject) {
			super(paramIAgent, paramAttributeListing, paramProbeIdentification,paramObject);
		}

		public boolean ITracerFactory_isShutoff() {
			if (!super.ITracerFactory_isShutoff()) {
				String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
				if ("3".equals(muleVersion)) {
					return false;
				}
			} 
			return true;
		}
	}
