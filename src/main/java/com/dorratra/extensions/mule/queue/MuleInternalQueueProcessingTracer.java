/*
 * Traces the processing of an event taken from an internal Mule queue as a blame point. It treats
 * an invocation as a transaction frontend when queue information is found for it. At start, queue
 * information left in MuleInternalQueueTracker's thread-local is moved onto the InvocationData,
 * and a per-thread frontend flag records whether any was found. While that flag is true, the start
 * and end hooks set and clear the front boundary and getBlameStatus reports FRONTEND. At end, the
 * transaction trace can be suppressed for queued work that has no backend data. Each metric
 * factory method returns a one-element array of a single metric type.
 */
package com.dorratra.extensions.mule.queue;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

public class MuleInternalQueueProcessingTracer extends BlamePointTracer{
	  /**
	   * Holds the frontend decision per thread; it reads FALSE on a thread that has not yet run
	   * ITracer_startTrace.
	   */
	  private ThreadLocal<Boolean> frontend;
	  public MuleInternalQueueProcessingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
	    super(agent, parameters, probe, sampleTracedObject);
	    this.frontend = new ThreadLocal<Boolean> () {
	      protected Boolean initialValue() {
	        return Boolean.FALSE;
	      }
	    };
	  }

	
	  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		    MuleQueueInformation queueInformation = MuleInternalQueueTracker.loadAndStoreQueueInformation(data);
		    // Reset first so a value left by an earlier invocation on the same thread does not
		    // carry over. The flag ends TRUE exactly when queue information was found, either
		    // freshly stored by the dequeue tracer or already attached to this InvocationData.
		    this.frontend.set(Boolean.FALSE);
		    if (queueInformation != null) {
		      this.frontend.set(Boolean.TRUE);
		    }
		    super.ITracer_startTrace(tracerIndex, data);
		  }
	
		  protected boolean hasFrontend() {
		    return VirtualStack.staticHasFrontBoundary();
		  }
	
		  protected final boolean hasContextualMetrics() {
		        return true;
		  }
	
		  protected boolean subscribeToDownstreamErrors() {
		    return true;
		  }

		  public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		    InvocationData data = (InvocationData) elementData;
		    // For frontend invocations the cursor is recorded before the inherited start handling
		    // runs, and the front boundary is set after it.
		    if (isFrontend()) {
		      data.setLastFrontendCursor(element);
		    }
		    super.doOnStartTrace(tracerIndex, elementData, element);
		    if (isFrontend()) {
		      data.setFrontBoundary(tracerIndex);
		    }
		  }
	
		  private boolean isFrontend() {
		    return this.frontend.get().booleanValue();
		  }

		  public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		    InvocationData data = (InvocationData) elementData;
		    // Suppression needs all three conditions: queue information attached at start,
		    // suppression enabled in MuleUtilityService, and default backend data on the component
		    // tracer that is null or empty.
		    if ((MuleInternalQueueTracker.lookupForQueueInformation(data)) && (MuleUtilityService.isSupressTxsEnabled()) && ((getComponentTracer().getDefaultBackendData() == null) || (getComponentTracer().getDefaultBackendData().length == 0))) {
		      FilterController.supressTransactionTrace(data);
		    }
		    super.doOnEndTrace(tracerIndex, elementData, element);
		    // Clears the boundary that doOnStartTrace set, after the inherited end handling has
		    // run.
		    if (isFrontend()) {
		      data.unsetFrontBoundary(tracerIndex);
		    }
		  }

	  protected boolean subscribeToDownstreamStalls() {
	    return true;
	  }
	  
	protected AgentMetric[] createTimerMetric(String formattedMetricName) {
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(),
                formattedMetricName, AgentMetric.DURATION, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
		 AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(),
                 formattedMetricName, AgentMetric.INTERVAL_COUNTER, "Invalid Names:Invalid name given for a long interval counter metric");
		    return new AgentMetric[] { metric };
	}
	
	  protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName) {
		  AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(),
	                formattedMetricName, AgentMetric.FLUCTUATING_COUNTER, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		    return new AgentMetric[] { metric };
	  }
	  
	  /**
	   * Uses the same long interval counter type as createPerIntervalMetric.
	   */
	  protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
		    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(),
                    formattedMetricName, AgentMetric.INTERVAL_COUNTER, "Invalid Names:Invalid name given for a long interval counter metric");
		    return new AgentMetric[] { metric };
	  }
	  
	  protected AgentMetric[] createStallsMetric(String formattedMetricName) {
		    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(),
                    formattedMetricName, AgentMetric.AGGREGATING_FLUCTUATING_COUNTER, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		    return new AgentMetric[] { metric };
	  }
	  
	/**
	 * Reports FRONTEND for invocations that started with queue information; otherwise it returns
	 * the inherited status.
	 */
	protected int getBlameStatus() {
	    if (this.frontend.get().booleanValue()) {
	      return FRONTEND;
	    }
	    return super.getBlameStatus();
	  }

	  public boolean canCacheTracerInstances() {
	    return false;
	  }
}
