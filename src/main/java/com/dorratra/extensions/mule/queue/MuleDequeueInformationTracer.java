/*
 * Captures, after a traced dequeue call returns, the queue name and a correlation value for the
 * dequeued event, and hands them to MuleInternalQueueTracker, which keeps them in a thread-local
 * for the processing tracer that runs next on the same thread. Only finishing a trace does any
 * work; the start and transaction hooks are empty. The event is the call's return value, and the
 * queue name is read from the traced object by reflection. Any failure is logged through the
 * module feedback rather than thrown into the traced call.
 */
package com.dorratra.extensions.mule.queue;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleDequeueInformationTracer extends ASingleInstanceTracerFactoryHC{
	private static final String ORG_MULE_PROCESSOR_SEDA_STAGE_INTERCEPTING_MESSAGE_PROCESSOR = "org.mule.processor.SedaStageInterceptingMessageProcessor";
	private Module module = new Module("MuleESB");
	
	/**
	 * Public constructor.
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
	public MuleDequeueInformationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Nothing happens at start because the dequeued event exists only once the call has returned.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		  // A null return means nothing was dequeued, so nothing is stored for this call.
		  Object dequeueEvent = data.getInvocationReturnValueAsObject();
		  if (dequeueEvent != null) {
		    String correlationInformation = analyzeCorrelationInformation(dequeueEvent);
		    try {
		      Object messageProcessor = data.getInvocationObject();
		      String queueName;
		      // The class the lookup starts from depends on the exact runtime class. For any other
		      // class it starts at the direct superclass, and if getQueueName cannot be found
		      // there, the exception is caught below.
		      if (messageProcessor.getClass().getName().equals(ORG_MULE_PROCESSOR_SEDA_STAGE_INTERCEPTING_MESSAGE_PROCESSOR)) {
		        queueName = (String) ReflectionUtils.invokeMethodOnObject(messageProcessor.getClass(), messageProcessor, "getQueueName", new String[0], new Object[0], false, getModuleFeedback());
		      } else {
		        queueName = (String) ReflectionUtils.invokeMethodOnObject(messageProcessor.getClass().getSuperclass(), messageProcessor, "getQueueName", new String[0], new Object[0], false, getModuleFeedback());
		      }
		      MuleInternalQueueTracker.storeQueueInformation(correlationInformation, queueName, dequeueEvent);
		    } catch (Exception e) {
		      handleError(e, "Error analyzing queue name: ");
		    }
		  }
	}

	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
	}

	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement elementData) {
	}
	  
  private String analyzeCorrelationInformation(Object dequeueEvent) {
    try {
      // Reads the flow variable named CorID from the event. A value that is not a String fails the
      // cast below. That exception, like a reflection failure, is logged and yields null, so the
      // queue name is still stored with a null correlation.
      Object correlationInformation = ReflectionUtils.invokeMethodOnObject(dequeueEvent, "getFlowVariable", new String[] { String.class.getName() }, new Object[] { "CorID" }, true, getModuleFeedback());
      if (correlationInformation == null) {
        return null;
      }
      return (String) correlationInformation;
    } catch (Exception e) {
      handleError(e, "Error analyzing correlation information: ");
      return null;
    }
  }

  private void handleError(Exception e, String msg) {
    // The error entry gets only the exception message; the full stack trace is written only when
    // debug is enabled for the module.
    getModuleFeedback().error(module, msg + e.getMessage());
    if (getModuleFeedback().isDebugEnabled(module)) {
      getModuleFeedback().debug(module, e.getMessage(), e);
    }
  }

	


}
