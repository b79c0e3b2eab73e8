/*
 * Checks that traced calls on the Mule statistics objects turn into agent counters. The init
 * tracer on a RouterStatistics constructor enables the statistics; each later call is passed to a
 * collection tracer built for that object's class and method, which chooses the counters from the
 * method name. Calls to methods it does not know leave every counter at zero.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.statistics.MuleStatisticsCollectionTracer;
import com.dorratra.extensions.mule.statistics.MuleStatisticsInitTracer;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

import mulestandin.naming.Endpoint;

import org.junit.Test;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.management.stats.RouterStatistics;

public class MuleStatisticsTest {

	/**
	 * One agent per test instance, so the counters in each test start empty.
	 */
	private final StandInAgent agent = StandInAgent.withSettings();

	/** The agent's part for one traced call of a statistics method. */
	private void collect(Object statistics, String method, Object... parameters) {
		// The probe carries the statistics object's runtime class and the method name, which are
		// what the tracer uses to choose the counters to update.
		MuleStatisticsCollectionTracer tracer = new MuleStatisticsCollectionTracer(agent, new AttributeListing(),
				new ProbeIdentification(statistics.getClass().getName(), method), null);
		// call() brackets a single invocation with a null return value.
		StandInAgent.call(new InvocationData(tracer.getProbe(), statistics, parameters), null, tracer);
	}

	@Test
	public void routerAndFlowStatisticsCallsBecomeCounters() {
		RouterStatistics router = new RouterStatistics(RouterStatistics.TYPE_OUTBOUND);
		MuleStatisticsInitTracer init = new MuleStatisticsInitTracer(agent, new AttributeListing(),
				new ProbeIdentification(RouterStatistics.class.getName(), "<init>"), null);
		// The constructor argument is passed on as the parameter, as the init probe would see it.
		StandInAgent.call(new InvocationData(init.getProbe(), router, RouterStatistics.TYPE_OUTBOUND), null, init);
		assertTrue(router.isEnabled());

		// A routed message to endpoint "billing-out" counts as both routed and received, while
		// "not routed" stays registered at zero.
		collect(router, "incrementRoutedMessage", new Endpoint("billing-out", "http://billing:8081/invoices").asImmutableEndpoint());
		FlowConstructStatistics flow = new FlowConstructStatistics("Flow", "orders");
		// Worked example: two incQueuedEvent calls and one decQueuedEvent give 2 queued, 1
		// dequeued and an Event Queue Size of 2 - 1 = 1.
		collect(flow, "incQueuedEvent");
		collect(flow, "incQueuedEvent");
		collect(flow, "decQueuedEvent");
		// An async receive raises Async Received Events to 1 and leaves Synchronous Events at 0.
		collect(flow, "incReceivedEventASync");

		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(1), metrics.get("Mule|Routing|Outbound|billing-out:Routed Messages Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Routing|Outbound|billing-out:Received Messages Per Interval"));
		assertEquals(Long.valueOf(0), metrics.get("Mule|Routing|Outbound|billing-out:Not Routed Messages Per Interval"));
		assertEquals(Long.valueOf(2), metrics.get("Mule|Flows|orders|Events:Queued Events Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Events:Dequeued Events Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Events:Event Queue Size"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Events:Async Received Events"));
		assertEquals(Long.valueOf(0), metrics.get("Mule|Flows|orders|Events:Synchronous Events"));
	}

	@Test
	public void anUnknownStatisticsMethodCountsNothing() {
		// logSummary and clear are methods the tracer does not count, though the metrics they
		// touch may still be registered.
		collect(new RouterStatistics(RouterStatistics.TYPE_INBOUND), "logSummary", new Endpoint("orders-in", "vm://orders").asImmutableEndpoint());
		collect(new FlowConstructStatistics("Flow", "orders"), "clear");

		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(0), metrics.get("Mule|Routing|Inbound|orders-in:Received Messages Per Interval"));
		assertEquals(Long.valueOf(0), metrics.get("Mule|Flows|orders|Events:Synchronous Events"));
		// Every metric present must be zero; the key is passed as the failure message so a
		// non-zero counter is named.
		for (Map.Entry<String, Long> metric : metrics.entrySet()) {
			assertEquals(metric.getKey(), Long.valueOf(0), metric.getValue());
		}
	}
}
