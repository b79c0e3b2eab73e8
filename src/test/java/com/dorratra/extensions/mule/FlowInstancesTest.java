/*
 * Checks MuleMessageStartTracer's per-flow "Active Flow Instances" count and how it picks a flow
 * name. A name stored on the thread comes first. A proxy flow led by a
 * ProxyRequestHeadersProcessor takes the bracketed application name from its work manager;
 * otherwise the event's flow name is used. Flows past the flow clamp are counted under the default
 * name, with the real name kept on the call data. The count drops only when the end phase is
 * traced, not when the message start finishes, which is why the clamp test sees two open
 * instances.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MulePhaseProcessingFormatter;
import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.ProxyRequestHeadersProcessor;

import org.junit.Before;
import org.junit.Test;

public class FlowInstancesTest {

	/**
	 * JUnit creates a new instance for each test, so each test has its own agent and empty
	 * metrics.
	 */
	private final StandInAgent agent = StandInAgent.withSettings();
	private final MuleMessageStartTracer start = new MuleMessageStartTracer(agent, new AttributeListing("name", "Mule|Flows|Start"),
			new ProbeIdentification("org.mule.execution.MessageProcessingManager", "processMessage"), null);

	@Before
	public void aNewMessageOnTheThread() {
		// The stored name belongs to the thread and would otherwise take precedence over the
		// event's flow name.
		MuleFlowNameStore.clearFlowName();
	}

	/**
	 * The work manager name is built as "[app].flow.work.manager", for example
	 * "[orders].orders.work.manager".
	 */
	private static MuleEvent event(String flowName, String workManagerName, Object... processors) {
		MuleContext context = new MuleContext("shop", workManagerName);
		return new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow(flowName, context, processors));
	}

	/**
	 * Starts and finishes the message, and returns the call data so attributes such as "Actual
	 * Flow Name" can be read.
	 */
	private InvocationData startMessage(MuleEvent event) {
		InvocationData call = new InvocationData(start.getProbe(), null, null, event);
		StandInAgent.call(call, null, start);
		return call;
	}

	private Long activeInstances(String flow) {
		return agent.IAgent_getDataAccumulatorFactory().getMetrics().get("Mule|Flows|" + flow + ":Active Flow Instances");
	}

	@Test
	public void aFlowInstanceIsCountedWhileItRunsAndProcessedAtTheEndPhase() {
		MuleEvent event = event("orders", "[orders].orders.work.manager");
		MulePhaseProcessingTracer phase = new MulePhaseProcessingTracer(agent, new AttributeListing("name", "Mule|Flows|{flow}",
				"nameformatter", MulePhaseProcessingFormatter.class.getName()),
				new ProbeIdentification("org.mule.execution.EndProcessPhase", "runPhase"), null);

		// Only started, so the instance is open while the count is checked.
		InvocationData startCall = new InvocationData(start.getProbe(), null, null, event);
		StandInAgent.start(startCall, start);
		assertEquals(Long.valueOf(1), activeInstances("orders"));

		// The EndProcessPhase runs between start and finish. It closes the instance, so the count
		// falls back to 0, and it adds one processed flow and one phase request named after the
		// phase class.
		StandInAgent.call(new InvocationData(phase.getProbe(), null, null, event), null, phase);
		StandInAgent.finish(startCall, null, null, start);

		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(0), activeInstances("orders"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders:Processed Flows Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Phases:EndProcessPhase Requests Per Interval"));
	}

	@Test
	public void theFlowNameStoredOnTheThreadComesFirst() {
		// "billing" is stored on the thread, so it wins over the event's "orders".
		MuleFlowNameStore.storeFlowName("billing");
		startMessage(event("orders", "[orders].orders.work.manager"));
		assertEquals(Long.valueOf(1), activeInstances("billing"));
	}

	@Test
	public void aProxyFlowLedByAProxyRequestHeadersProcessorIsNamedAfterItsWorkManager() {
		// The flow is named "proxy", but its first processor is a ProxyRequestHeadersProcessor, so
		// the name comes from "[orders-api]" in the work manager.
		startMessage(event("proxy", "[orders-api].proxy.work.manager", new ProxyRequestHeadersProcessor()));
		assertEquals(Long.valueOf(1), activeInstances("orders-api"));
	}

	@Test
	public void flowsPastTheFlowClampAreCountedUnderDefaultWithTheirActualName() {
		// the clamp's setting is applied once per JVM: set it anew as a change of the hot setting does, one more flow allowed
		MuleFlowClampConfiguration.setClampValue(MuleFlowClampConfiguration.getFlowNameCache().size() + 1);
		try {
			startMessage(event("payments", "[payments].payments.work.manager"));
			MuleFlowNameStore.clearFlowName();
			InvocationData refunds = startMessage(event("refunds", "[refunds].refunds.work.manager"));
			MuleFlowNameStore.clearFlowName();
			startMessage(event("payments", "[payments].payments.work.manager"));

			assertEquals(Long.valueOf(2), activeInstances("payments"));
			assertEquals(Long.valueOf(1), activeInstances(MuleFlowClampConfiguration.DEFAULT_FLOW_NAME));
			assertEquals("refunds", refunds.get("Actual Flow Name"));
		} finally {
			// The clamp is static, so it is put back to its default value for the other tests.
			MuleFlowClampConfiguration.setClampValue(MuleFlowClampConfiguration.MULE_FLOW_CLAMP_DEFAULT_VALUE);
		}
	}
}
