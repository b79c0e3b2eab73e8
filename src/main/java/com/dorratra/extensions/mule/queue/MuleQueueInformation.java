/*
 * Carries the correlation value, queue name and dequeued event from the dequeue tracer to the
 * processing tracer; only the constructor assigns the fields, and there are no setters.
 */
package com.dorratra.extensions.mule.queue;

public class MuleQueueInformation {
	private String correlationMessage;
	private Object event;
	private String queueName;

	public MuleQueueInformation(String correlationMessage, String queueName, Object event) {
		this.correlationMessage = correlationMessage;
		this.queueName = queueName;
		this.event = event;
	}

	public String getCorrelationMessage() {
		return this.correlationMessage;
	}

	public Object getEvent() {
		return this.event;
	}

	public String getQueueName() {
		return this.queueName;
	}
}
