/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.agent.stat.DataAccumulator;

/** A metric of one type; record() adds to it as its type says. */
public class AgentMetric {

	public static final int DURATION = 268436481;
	public static final int INTERVAL_COUNTER = 268443650;
	public static final int FLUCTUATING_COUNTER = 268435713;
	public static final int AGGREGATING_FLUCTUATING_COUNTER = 268435841;

	private final int type;
	private final DataAccumulator accumulator;

	public AgentMetric(int type, DataAccumulator accumulator) {
		this.type = type;
		this.accumulator = accumulator;
	}

	public void record(long value) {
		if (type == DURATION) {
			accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
		} else if (type == INTERVAL_COUNTER) {
			for (long i = 0; i < value; i++) {
				accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		} else if (value > 0) {
			accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		} else if (value < 0) {
			accumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
		}
	}
}
