/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

import java.util.concurrent.LinkedBlockingQueue;

/** A queued (SEDA) stage of a flow: events are enqueued on one thread and dequeued on another. */
public class SedaStageInterceptingMessageProcessor {

	private final String queueName;
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	public SedaStageInterceptingMessageProcessor(String queueName) {
		this.queueName = queueName;
	}

	public void enqueue(Object event) { queue.add(event); }
	public Object dequeue() throws InterruptedException { return queue.take(); }
	public String getQueueName() { return queueName; }
}
