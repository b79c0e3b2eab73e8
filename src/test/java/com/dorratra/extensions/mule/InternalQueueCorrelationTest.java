/*
 * Checks how a transaction's correlation crosses an internal SEDA stage queue from the enqueuing
 * thread to the thread that processes the event. The enqueue tracer writes the outgoing
 * correlation id into the event as a flow variable. On the worker, the dequeue tracer records
 * which event was taken, and then the processing tracers adopt that correlation and report the
 * stage as a frontend. The second test checks that processing without a preceding dequeue does not
 * open a new frontend.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.correlation.MuleEnqueueCorrelationTracer;
import com.dorratra.extensions.mule.correlation.MuleQueueProcessingCorrelationTracer;
import com.dorratra.extensions.mule.formatter.MuleQueueProcessingFormatter;
import com.dorratra.extensions.mule.queue.MuleDequeueInformationTracer;
import com.dorratra.extensions.mule.queue.MuleInternalQueueProcessingTracer;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.async.LaxSedaStageInterceptingMessageProcessor;

import org.junit.Test;

public class InternalQueueCorrelationTest {

	private static final String STAGE = "org.mule.processor.SedaStageInterceptingMessageProcessor";
	/**
	 * Frontend name the queue processing is expected to report for the stage "orders.stage1", even
	 * though the processing tracer's own template is "Mule|{TemplateProcessing}".
	 */
	private static final String QUEUE_FRONTEND = "Frontends|Apps|Mule-Internal-Queue|URLs|orders.stage1";

	/**
	 * JUnit builds a new instance for each test method, so each test gets a fresh agent, stage and
	 * event.
	 */
	private final StandInAgent agent = StandInAgent.withSettings();
	private final LaxSedaStageInterceptingMessageProcessor stage = new LaxSedaStageInterceptingMessageProcessor("orders.stage1");
	private final MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
	private final MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow("orders", context));
	private final MuleDequeueInformationTracer dequeue = new MuleDequeueInformationTracer(agent, new AttributeListing(),
			new ProbeIdentification(STAGE, "dequeue"), null);
	private final MuleInternalQueueProcessingTracer processing = new MuleInternalQueueProcessingTracer(agent, new AttributeListing(
			"name", "Mule|{TemplateProcessing}", "nameformatter", MuleQueueProcessingFormatter.class.getName()),
			new ProbeIdentification(STAGE, "processNextTimed"), null);

	/**
	 * The value stage.dequeue() returns is passed to finish as the method's result, so the dequeue
	 * tracer sees the event that was actually taken; a later processNextTimed trace depends on
	 * that.
	 */
	private void dequeue() throws Exception {
		InvocationData taken = new InvocationData(dequeue.getProbe(), stage);
		StandInAgent.start(taken, dequeue);
		StandInAgent.finish(taken, stage.dequeue(), null, dequeue);
	}

	@Test
	public void theQueuedEventCarriesTheCorrelationToTheThreadThatProcessesIt() throws Exception {
		MuleEnqueueCorrelationTracer enqueue = new MuleEnqueueCorrelationTracer(agent, new AttributeListing(),
				new ProbeIdentification(STAGE, "enqueue"), null);
		MuleQueueProcessingCorrelationTracer adopt = new MuleQueueProcessingCorrelationTracer(agent, new AttributeListing(),
				new ProbeIdentification(STAGE, "processNextTimed"), null);
		// A User ID is placed in the sending transaction's cross-process data so the test can
		// check that it arrives on the worker thread with the correlation.
		ComponentTracer.begin().getCrossProcessDataCache().addParamOut("User ID", "alice");
		InvocationData put = new InvocationData(enqueue.getProbe(), stage, event);
		StandInAgent.start(put, enqueue);
		stage.enqueue(event);
		StandInAgent.finish(put, null, null, enqueue);
		// The enqueue tracer is expected to have stored this transaction's outgoing correlation
		// id, stripped for use as a header, under the flow variable "CorID".
		String outgoing = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		assertEquals(outgoing, event.getFlowVariable("CorID"));

		// Slots written by the worker: the adopted correlation ID, the adopted User ID and any
		// throwable; assertions inside the thread would not fail the test, so the throwable is
		// carried out and checked.
		Object[] seen = new Object[3];
		Thread worker = new Thread(() -> {
			try {
				dequeue();
				InvocationData work = new InvocationData(processing.getProbe(), stage, event);
				// Both the processing tracer and the correlation tracer run on the same
				// invocation, as two tracers on one probe.
				StandInAgent.start(work, processing, adopt);
				seen[0] = ComponentTracer.current().getCrossProcessDataCache().getCorrelationID();
				seen[1] = ComponentTracer.current().getRootParameters().get("User ID");
				StandInAgent.finish(work, null, null, processing, adopt);
			} catch (Throwable t) {
				seen[2] = t;
			}
		});
		worker.start();
		// join() waits for the worker and makes its writes to seen visible to this thread before
		// the assertions.
		worker.join();

		assertEquals(null, seen[2]);
		// Only the first comma-separated field of the outgoing id is expected as the adopted
		// correlation ID.
		assertEquals(outgoing.split(",")[0], seen[0]);
		assertEquals("alice", seen[1]);
		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(1), metrics.get(QUEUE_FRONTEND + ":Responses Per Interval"));
		// The stall count only has to exist, since its value depends on timing.
		assertTrue(metrics.containsKey(QUEUE_FRONTEND + ":Stall Count"));
	}

	@Test
	public void processingWithoutQueueInformationAfterQueueDrivenProcessingIsNoFrontend() throws Exception {
		// The enqueue is untraced here; only the dequeue and the processing are traced, which is
		// enough to make the first processing queue-driven.
		stage.enqueue(event);
		dequeue();
		InvocationData queued = new InvocationData(processing.getProbe(), stage, event);
		StandInAgent.start(queued, processing);
		assertTrue(queued.hasFrontBoundary());
		StandInAgent.finish(queued, null, null, processing);

		// A transaction begun here must still be current after the next processing starts, which
		// shows that processing did not open a frontend of its own.
		ComponentTracer flowTransaction = ComponentTracer.begin();
		InvocationData plain = new InvocationData(processing.getProbe(), stage, event);
		StandInAgent.start(plain, processing);
		assertFalse(plain.hasFrontBoundary());
		assertSame(flowTransaction, ComponentTracer.current());
		StandInAgent.finish(plain, null, null, processing);
	}
}
