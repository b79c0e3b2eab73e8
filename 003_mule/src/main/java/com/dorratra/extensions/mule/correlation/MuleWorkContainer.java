package com.dorratra.extensions.mule.correlation;

import java.util.List;

/**
 * Entity class for storing work data in the work manager cache.
 *
 */
public class MuleWorkContainer {

	private String workHash;
	private String correlationid;
	private List<String> metric;
	private long startTime;
	private boolean containsMetric;

	public MuleWorkContainer(String workHash, String correlationid, List<String> metric, long startTime, boolean containsMetric) {
		this.workHash = workHash;
		this.correlationid = correlationid;
		this.metric = metric;
		this.startTime = startTime;
		this.containsMetric = containsMetric;
	}

	public String getWorkHash() {
		return workHash;
	}

	public String getCorrelationid() {
		return correlationid;
	}

	public List<String> getMetric() {
		return metric;
	}

	public long getStartTime() {
		return startTime;
	}

	public boolean isContainsMetric() {
		return containsMetric;
	}
}
