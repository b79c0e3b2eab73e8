/*
 * Follows a Mule work from the thread that schedules it to the new thread that runs it.
 * MuleWorkInitTracer, called inside a traced flow, registers the work. On the worker thread,
 * MuleWorkRunTracer is expected to carry on that transaction's correlation ID and root parameters.
 * Each test must call startAgent first, because it builds the agent, starts the service, boots and
 * makes the tracers. scheduleWork and then runOnAnotherThread follow. The tests also cover a work
 * that was never registered, trace suppression, the thread clamp and the age-based dropping of
 * kept works.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.correlation.MuleWorkInitTracer;
import com.dorratra.extensions.mule.correlation.MuleWorkRunTracer;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import mulestandin.async.Work;

import org.junit.Test;

public class WorkCorrelationTest {

	/**
	 * A fluctuating counter: expected at 1 while a registered work waits and back to 0 once it has
	 * run.
	 */
	private static final String ACTIVE = "Mule|Work Processing:Active Work Items";
	private static final String RUNS = "Mule|Work Processing|Run:Responses Per Interval";

	/**
	 * Counts how often a work's body ran, whether or not it was traced.
	 */
	private final AtomicInteger done = new AtomicInteger();
	private StandInAgent agent;
	private BlamePointTracer flow;
	private MuleWorkInitTracer init;
	private MuleWorkRunTracer run;

	/** The agent starts the extension's service, Mule boots (the bootstrap finds Mule 3) and the agent creates the tracers. */
	private void startAgent(String... settings) throws Exception {
		// Reset before the bootstrap call, so each test starts from false and only the bootstrap
		// can set the flag.
		MuleUtils.setIsMule3(false);
		agent = StandInAgent.withSettings(settings);
		// The service reads the settings before any tracer is made, in the same order as at agent
		// start.
		new MuleUtilityService().IAgentService_startService(agent, new HashMap<Object, Object>());
		MuleBootstrapTracer bootstrap = new MuleBootstrapTracer(agent, new AttributeListing("mavenPropertiesPath",
				"META-INF/maven/org.mule/mule-core/pom.properties"), new ProbeIdentification("org.mule.module.launcher.MuleContainer", "start"), null);
		StandInAgent.call(new InvocationData(bootstrap.getProbe(), null), null, bootstrap);
		flow = new BlamePointTracer(agent, new AttributeListing("name", "Mule|Flows|orders"),
				new ProbeIdentification("org.mule.construct.Flow", "process"), null);
		init = new MuleWorkInitTracer(agent, new AttributeListing(), new ProbeIdentification("org.mule.work.MuleWorkManager", "scheduleWork"), null);
		run = new MuleWorkRunTracer(agent, new AttributeListing("name", "Mule|Work Processing|Run"),
				new ProbeIdentification("javax.resource.spi.work.Work", "run"), null);
		// Opens this thread's transaction and gives it the outgoing parameters that the worker
		// thread is expected to inherit.
		ComponentTracer.begin().getCrossProcessDataCache().addParamOut("User ID", "alice");
		ComponentTracer.current().getCrossProcessDataCache().addParamOut("MuleCallId", "call-7");
	}

	/** A flow of this thread's transaction hands a new work to the work manager. */
	private Work scheduleWork() {
		Work work = new Work(done::incrementAndGet);
		InvocationData flowCall = new InvocationData(flow.getProbe(), null);
		// init is called between the flow's start and finish, so the work is registered while the
		// flow's call is open on this thread.
		StandInAgent.start(flowCall, flow);
		StandInAgent.call(new InvocationData(init.getProbe(), null, work), null, init);
		StandInAgent.finish(flowCall, null, null, flow);
		return work;
	}

	/** A work manager's thread runs the work: its transaction and its outgoing correlation. */
	private Object[] runOnAnotherThread(Work work) throws Throwable {
		// Slot 0 holds the worker's ComponentTracer, slot 1 its outgoing correlation and slot 2
		// anything it threw; an array is used because the lambda cannot assign locals.
		Object[] seen = new Object[3];
		Thread worker = new Thread(() -> {
			try {
				InvocationData call = new InvocationData(run.getProbe(), work);
				StandInAgent.start(call, run);
				work.run();
				// Read before finish, while the run's transaction is still open.
				seen[0] = ComponentTracer.current();
				seen[1] = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				StandInAgent.finish(call, null, null, run);
			} catch (Throwable t) {
				seen[2] = t;
			}
		});
		worker.start();
		// join waits for the worker thread to end, so the values it wrote to seen can be read
		// here.
		worker.join();
		if (seen[2] != null) {
			// Rethrows here so that a failure on the worker thread fails the test.
			throw (Throwable) seen[2];
		}
		return seen;
	}

	private Map<String, Long> metrics() {
		return agent.IAgent_getDataAccumulatorFactory().getMetrics();
	}

	@Test
	public void theWorkRunsOnAnotherThreadInTheCorrelationItWasScheduledIn() throws Throwable {
		startAgent();
		Work work = scheduleWork();
		// The correlation value is comma separated; its first part is expected to be the worker's
		// correlation ID.
		String outgoing = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		assertEquals(Long.valueOf(1), metrics().get(ACTIVE));

		Object[] seen = runOnAnotherThread(work);
		ComponentTracer worker = (ComponentTracer) seen[0];
		assertEquals(outgoing.split(",")[0], worker.getCrossProcessDataCache().getCorrelationID());
		assertEquals("alice", worker.getRootParameters().get("User ID"));
		assertEquals(outgoing, seen[1]);
		assertFalse(worker.isSuppressed());
		assertEquals(1, done.get());
		assertEquals(Long.valueOf(0), metrics().get(ACTIVE));
		assertEquals(Long.valueOf(1), metrics().get(RUNS));
	}

	@Test
	public void aWorkNeverRegisteredIsNotTraced() throws Throwable {
		startAgent();
		// A work that was never scheduled still runs its body, but neither metric is ever created,
		// so both read null rather than 0.
		Object[] seen = runOnAnotherThread(new Work(done::incrementAndGet));
		assertNull(((ComponentTracer) seen[0]).getRootParameters().get("User ID"));
		assertEquals(1, done.get());
		assertNull(metrics().get(RUNS));
		assertNull(metrics().get(ACTIVE));
	}

	@Test
	public void theSupressSettingSuppressesTheWorkersTransactionTrace() throws Throwable {
		startAgent("introscope.agent.mule.supress.transaction.trace", "true");
		assertTrue(((ComponentTracer) runOnAnotherThread(scheduleWork())[0]).isSuppressed());
	}

	/** With a thread clamp of 1, two works may wait for their run; a third is not kept until one of them has run. */
	@Test
	public void pastTheThreadClampAWorkIsNotKeptUntilAWaitingOneRuns() throws Throwable {
		startAgent("introscope.agent.mule.thread.clamp", "1");
		Work first = scheduleWork();
		Work second = scheduleWork();
		// The third work goes past the clamp, so its run is not counted and RUNS is never created.
		runOnAnotherThread(scheduleWork());
		assertNull(metrics().get(RUNS));
		runOnAnotherThread(first);
		runOnAnotherThread(scheduleWork());
		runOnAnotherThread(second);
		// Counted runs: first gives 1, the work scheduled after it gives 2, second gives 3.
		assertEquals(Long.valueOf(3), metrics().get(RUNS));
	}

	/** The cleanup runs each second: at its limit (1) an old entry stays; past it, the one older than 2 s goes. */
	@Test
	public void pastItsLimitTheWorkMapDropsTheEntriesOlderThanThePeriod() throws Throwable {
		// The limit is 1 entry, the period 2 s and the cleanup every 1 s. At 2.5 s the one old
		// entry is only at the limit, so it stays and its run counts. At 6.5 s there are two
		// entries; old, about 4 s old, is dropped and its run is not counted, while fresh is kept.
		startAgent("introscope.agent.mule.bounded.workobjects.limit", "1", "introscope.agent.mule.bounded.workobjects.period", "2",
				"introscope.agent.mule.bounded.workobjects.frequency", "1");
		// The sleeps aim at fixed times after this start, so time spent scheduling does not move
		// them.
		long started = System.currentTimeMillis();
		Work aloneButOld = scheduleWork();
		Thread.sleep(started + 2500 - System.currentTimeMillis());
		runOnAnotherThread(aloneButOld);
		assertEquals(Long.valueOf(1), metrics().get(RUNS));

		Work old = scheduleWork();
		Thread.sleep(started + 4500 - System.currentTimeMillis());
		Work fresh = scheduleWork();
		Thread.sleep(started + 6500 - System.currentTimeMillis());
		runOnAnotherThread(old);
		assertEquals(Long.valueOf(1), metrics().get(RUNS));
		runOnAnotherThread(fresh);
		assertEquals(Long.valueOf(2), metrics().get(RUNS));
	}
}
