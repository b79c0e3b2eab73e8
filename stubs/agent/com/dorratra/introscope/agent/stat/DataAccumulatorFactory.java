/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

/** One accumulator per metric name, made on first use and kept; getMetrics() reads name -> value. */
public class DataAccumulatorFactory {

	private final Map<String, DataAccumulator> accumulators = new TreeMap<String, DataAccumulator>();

	private synchronized DataAccumulator get(String name) {
		DataAccumulator accumulator = accumulators.get(name);
		if (accumulator == null) {
			accumulator = new DataAccumulator();
			accumulators.put(name, accumulator);
		}
		return accumulator;
	}

	public DataAccumulator safeGetLongAverageDataAccumulator(String name) { return get(name); }
	public DataAccumulator safeGetIntegerAverageDataAccumulator(String name) { return get(name); }
	public DataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) { return get(name); }
	public DataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) { return get(name); }

	public synchronized Map<String, Long> getMetrics() {
		Map<String, Long> values = new TreeMap<String, Long>();
		for (Map.Entry<String, DataAccumulator> e : accumulators.entrySet()) {
			values.put(e.getKey(), e.getValue().getValue());
		}
		return values;
	}
}
