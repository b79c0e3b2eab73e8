package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MulePhaseProcessingFormatter;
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

public class FlowInstancesTest {

	@Test
	public void aFlowInstanceIsCountedWhileItRunsAndProcessedAtTheEndPhase() {
		StandInAgent agent = StandInAgent.withSettings();
		MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
		Flow flow = new Flow("orders", context);
		MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), flow);

		MuleMessageStartTracer start = new MuleMessageStartTracer(agent, new AttributeListing("name", "Mule|Flows|orders|Start"),
				new ProbeIdentification("org.mule.execution.MessageProcessingManager", "processMessage"), null);
		MulePhaseProcessingTracer phase = new MulePhaseProcessingTracer(agent, new AttributeListing("name", "Mule|Flows|{flow}",
				"nameformatter", MulePhaseProcessingFormatter.class.getName()),
				new ProbeIdentification("org.mule.execution.EndProcessPhase", "runPhase"), null);

		InvocationData startCall = new InvocationData(start.getProbe(), null, null, event);
		StandInAgent.start(startCall, start);
		assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getMetrics().get("Mule|Flows|orders:Active Flow Instances"));

		StandInAgent.call(new InvocationData(phase.getProbe(), null, null, event), null, phase);
		StandInAgent.finish(startCall, null, null, start);

		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(0), metrics.get("Mule|Flows|orders:Active Flow Instances"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders:Processed Flows Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Phases:EndProcessPhase Requests Per Interval"));
	}
}
