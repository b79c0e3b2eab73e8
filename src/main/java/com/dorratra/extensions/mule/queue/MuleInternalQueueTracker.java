package com.dorratra.extensions.mule.queue;

import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Hands queue information from a dequeue call to the next MuleInternalQueueProcessingTracer start
 * on the same thread.
 */
public class MuleInternalQueueTracker {
	private static final String QUEUE_INFORMATION = "com.dorratra.extensions.queueInformation";
	private static ThreadLocal<MuleQueueInformation> queueInformationLocal = new ThreadLocal<MuleQueueInformation>();

	private MuleInternalQueueTracker() {
	}

	/**
	 * Store the Queue information for a dequeue call in a thread local variable, assuming the information is going to be used in the next call to MuleInternalQueueProcessingTracer
	 * @param correlationMessage
	 * @param queueName
	 * @param event
	 */
	public static void storeQueueInformation(String correlationMessage, String queueName, Object event) {
		MuleQueueInformation queueInformation = new MuleQueueInformation(correlationMessage, queueName, event);
		// A second store before it is consumed replaces the first.
		queueInformationLocal.set(queueInformation);
	}
	
	/**
	 * Takes the thread-local value once: it is removed and attached to the invocation. Later calls
	 * for the same invocation still find it on the data. Returns null when neither holds any.
	 */
	public static MuleQueueInformation loadAndStoreQueueInformation(InvocationData data) {
		MuleQueueInformation queueInformation = queueInformationLocal.get();
		if (queueInformation != null) {
			queueInformationLocal.remove();
			data.put(QUEUE_INFORMATION, queueInformation);
			return queueInformation;
		} 
	    Object queueInformationObject = data.get(QUEUE_INFORMATION);
	    if (queueInformationObject != null) {
	        return (MuleQueueInformation)queueInformationObject;
	    }
	    return null;
	}
	
	public static boolean lookupForQueueInformation(InvocationData data) {
		MuleQueueInformation queueInformation = (MuleQueueInformation) data.get(QUEUE_INFORMATION);
		return queueInformation != null;
	}
}
