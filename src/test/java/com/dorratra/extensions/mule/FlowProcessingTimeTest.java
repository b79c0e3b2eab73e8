/*
 * Checks that MuleFlowProcessingTimeTracer records the current time minus the start time passed as
 * processFlow's third argument.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import org.junit.Test;

public class FlowProcessingTimeTest {

	@Test
	public void theFlowProcessingTimeIsNowLessTheStartTimeHandedIn() {
		StandInAgent agent = StandInAgent.withSettings();
		String name = "Mule|Flows|orders:Average Flow Processing Time (ms)";
		MuleFlowProcessingTimeTracer tracer = new MuleFlowProcessingTimeTracer(agent, new AttributeListing("name", name),
				new ProbeIdentification("org.mule.construct.AbstractPipeline", "processFlow"), null);

		long before = System.currentTimeMillis();
		// The start time is 400 ms before the call; "flow" and "event" fill the first two
		// arguments.
		StandInAgent.call(new InvocationData(tracer.getProbe(), null, "flow", "event", Long.valueOf(before - 400)), null, tracer);
		long elapsed = System.currentTimeMillis() - before;

		long time = agent.IAgent_getDataAccumulatorFactory().getMetrics().get(name);
		// The recorded time must be at least 400, and at most 400 plus the time the call itself
		// took.
		assertTrue(time >= 400 && time <= 400 + elapsed);
	}
}
