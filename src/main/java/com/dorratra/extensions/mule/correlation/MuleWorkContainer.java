package com.dorratra.extensions.mule.correlation;

import java.util.List;

/**
 * Entity class for storing work data in the work manager cache.
 *
 */
public class MuleWorkContainer {

	/**
	 * Every field is set once in the constructor and never changed afterwards.
	 */
	private String workHash;
	private String correlationid;
	private List<String> metric;
	private long startTime;
	private boolean containsMetric;

	/**
	 * Constructor
	 */
	public MuleWorkContainer(String workHash, String correlationid, List<String> metric, long startTime, boolean containsMetric) {
		this.workHash = workHash;
		this.correlationid = correlationid;
		// The list is stored as passed, not copied, so later changes made by the caller are
		// visible through getMetric. No argument is checked, and nulls are kept as given.
		this.metric = metric;
		this.startTime = startTime;
		this.containsMetric = containsMetric;
	}

	public String getWorkHash() {
		return workHash;
	}

	/**
	 * Method returns the correlation id
	 * 
	 * @return String
	 */
	public String getCorrelationid() {
		return correlationid;
	}

	/**
	 * Method returns the metrics on the Metric Clamp
	 * 
	 * @return List<String>
	 */
	public List<String> getMetric() {
		return metric;
	}

	/**
	 * Method returns the startTime
	 * 
	 * @return long
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Method returns if this containr should be used to trigger a metric
	 * 
	 * @return boolean
	 */
	public boolean isContainsMetric() {
		return containsMetric;
	}
}
