/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/** A metric's value: the average of its data points, or its count. */
public class DataAccumulator {

	private long total;
	private long points;
	private boolean average;

	public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
		average = true;
		total += value;
		points++;
	}

	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) {
		ILongAggregatingDataAccumulator_recordDataPoint(value);
	}

	public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
		total++;
	}

	public synchronized void IIntegerFluctuatingCounterDataAccumulator_increment() {
		total++;
	}

	public synchronized void IIntegerFluctuatingCounterDataAccumulator_decrement() {
		total--;
	}

	public void forceMetricToExist(BlameStackSnapshot snapshot) {
	}

	public synchronized long getValue() {
		return average ? total / points : total;
	}
}
