/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.AgentMetric;

public final class RepositoryFactory {

	private RepositoryFactory() {
	}

	public static AgentMetric unSafeGetMetricOfType(IAgent agent, String name, int type, String invalidName) {
		return new AgentMetric(type, agent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(
				name == null || name.isEmpty() ? invalidName : name));
	}
}
