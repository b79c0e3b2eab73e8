package com.dorratra.extensions.mule.correlation;

import java.util.List;

public class MuleWorkContainer {
    private Object work;    
    private String correlationid;
    private List<String> metric;
    private long startTime;
    private boolean containsMetric;

    /**
     * Constructor
     * 
     * @param work
     * @param correlationid
     * @param metrics
     * @param startTime
     * @param containsMetric
     */
    public MuleWorkContainer(Object work, String correlationid, List<String> metrics, long startTime, boolean containsMetric) {
        this.work = work;
        this.correlationid = correlationid;
        this.metric = metrics;
        this.startTime = startTime;
        this.containsMetric = containsMetric;
    }

    /**
     * Returns the work
     * 
     * @return Object
     */
    public Object getWork() {
        return work;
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
