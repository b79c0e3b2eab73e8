/*
 * Checks the metric names that the queue tracers produce for one stage named "orders.stage1". Each
 * test drives its tracers by hand, the way an agent would at method entry and exit, through
 * StandInAgent.start, finish and call. It then reads the counts back from the agent's accumulator
 * map by their full metric names. JUnit builds a new instance for each test, so the stage, agent
 * and metrics start empty every time.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MuleInternalQueueFormatter;
import com.dorratra.extensions.mule.formatter.MuleQueueProcessingFormatter;
import com.dorratra.extensions.mule.queue.MuleDequeueInformationTracer;
import com.dorratra.extensions.mule.queue.MuleInternalQueueProcessingTracer;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.async.LaxSedaStageInterceptingMessageProcessor;

import org.junit.Test;

public class QueueNamingTest {

	/**
	 * The probe class for every tracer here; the expected metric names carry the stage's own name,
	 * "orders.stage1", not this class name.
	 */
	private static final String STAGE = "org.mule.processor.SedaStageInterceptingMessageProcessor";

	/**
	 * An agent with no settings; its DataAccumulatorFactory makes each metric on first use, so a
	 * metric that was never touched reads as null.
	 */
	private final StandInAgent agent = StandInAgent.withSettings();
	private final LaxSedaStageInterceptingMessageProcessor stage = new LaxSedaStageInterceptingMessageProcessor("orders.stage1");
	private final MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
	private final MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow("orders", context));

	@Test
	public void theQueuedStageNamesItsQueue() throws Exception {
		// formatParameterizedName loads MuleInternalQueueFormatter by reflection, through a
		// constructor taking IAgent, on first use; {queuename} is expected to become the stage's
		// name.
		BlamePointTracer enqueue = new BlamePointTracer(agent, new AttributeListing("name", "Mule|Queues|{queuename}",
				"nameformatter", MuleInternalQueueFormatter.class.getName()), new ProbeIdentification(STAGE, "enqueue"), null);
		InvocationData call = new InvocationData(enqueue.getProbe(), stage, event);
		// The start comes before the real enqueue and the finish after it, with a null return and
		// nothing thrown, just as an agent wraps the traced method.
		StandInAgent.start(call, enqueue);
		stage.enqueue(event);
		StandInAgent.finish(call, null, null, enqueue);
		// One traced enqueue gives a count of 1 under the resolved name
		// "Mule|Queues|orders.stage1".
		assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getMetrics().get("Mule|Queues|orders.stage1:Responses Per Interval"));
	}

	@Test
	public void queueDrivenWorkIsNamedAfterItsQueueAndOtherWorkIsFlowProcessing() throws Exception {
		MuleDequeueInformationTracer dequeue = new MuleDequeueInformationTracer(agent, new AttributeListing(),
				new ProbeIdentification(STAGE, "dequeue"), null);
		MuleInternalQueueProcessingTracer processing = new MuleInternalQueueProcessingTracer(agent, new AttributeListing("name",
				"Mule|{TemplateProcessing}", "nameformatter", MuleQueueProcessingFormatter.class.getName()),
				new ProbeIdentification(STAGE, "processNextTimed"), null);
		// This enqueue is not traced; it only puts the event in the queue so the traced dequeue
		// below has something to return.
		stage.enqueue(event);
		InvocationData taken = new InvocationData(dequeue.getProbe(), stage);
		StandInAgent.start(taken, dequeue);
		// The dequeued event goes in as the return value, so the dequeue tracer sees it when it
		// finishes.
		StandInAgent.finish(taken, stage.dequeue(), null, dequeue);
		// Of these two identical calls, only the first follows a dequeue: it is expected under the
		// queue's frontend name and the second under "Mule|Flow Processing", each with a count of
		// 1.
		StandInAgent.call(new InvocationData(processing.getProbe(), stage, event), null, processing);
		StandInAgent.call(new InvocationData(processing.getProbe(), stage, event), null, processing);

		// getMetrics copies the values into a new map, so later tracer calls would not change this
		// snapshot.
		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(1), metrics.get("Frontends|Apps|Mule-Internal-Queue|URLs|orders.stage1:Responses Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flow Processing:Responses Per Interval"));
	}
}
