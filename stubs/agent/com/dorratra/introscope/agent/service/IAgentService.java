/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

	int IAgentService_getServiceVersion();

	void IAgentService_startService(IAgent agent, Map prefs) throws Exception;
}
