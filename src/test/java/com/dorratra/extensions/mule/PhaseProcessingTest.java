/*
 * Checks that a Mule phase is timed and counted under the flow of the event it runs for. The
 * tracer names its metrics from the phase class and the flow and leaves the flow name stored for
 * later tracers.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.formatter.MulePhaseProcessingFormatter;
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

import org.junit.Test;

public class PhaseProcessingTest {

	@Test
	public void aPhaseIsTimedAndCountedUnderItsFlow() throws Exception {
		// Clears any flow name left in the store so the final assertion reflects only this phase.
		MuleFlowNameStore.clearFlowName();
		StandInAgent agent = StandInAgent.withSettings();
		MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
		MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow("orders", context));
		// The phase name "ValidationPhase" is taken from the probed class, giving metric names
		// such as "Average ValidationPhase Processing Time (ms)".
		MulePhaseProcessingTracer phase = new MulePhaseProcessingTracer(agent, new AttributeListing("name", "Mule|Flows|{flow}",
				"nameformatter", MulePhaseProcessingFormatter.class.getName()),
				new ProbeIdentification("org.mule.execution.ValidationPhase", "runPhase"), null);

		InvocationData call = new InvocationData(phase.getProbe(), null, null, event);
		// The clock is read before start and after finish, so the recorded time must fall between
		// the 60 ms sleep and the wall-clock elapsed time.
		long before = System.currentTimeMillis();
		StandInAgent.start(call, phase);
		Thread.sleep(60);
		StandInAgent.finish(call, null, null, phase);
		long elapsed = System.currentTimeMillis() - before;

		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		long time = metrics.get("Mule|Flows|orders|Phases:Average ValidationPhase Processing Time (ms)");
		assertTrue(time >= 60 && time <= elapsed);
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Phases:ValidationPhase Requests Per Interval"));
		// only the EndProcessPhase closes the flow instance
		assertFalse(metrics.containsKey("Mule|Flows|orders:Processed Flows Per Interval"));
		// The phase tracer stores the event's flow name and leaves it there.
		assertEquals("orders", MuleFlowNameStore.getFlowName());
	}
}
