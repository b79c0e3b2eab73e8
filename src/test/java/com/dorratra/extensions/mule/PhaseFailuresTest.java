/*
 * Checks that a failed phase of a running flow becomes an error of that flow's processing. The
 * start tracer stores the flow name while message processing runs. The phase failure tracer
 * receives the exception as a parameter and records an error snapshot, sets the transaction's
 * Error parameter, counts the error on the enclosing processing and adds a phase failure counter
 * named with the flow.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.errors.MulePhaseFailureTracer;
import com.dorratra.extensions.mule.formatter.MulePhaseProcessingFormatter;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.HashMap;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;

import org.junit.Test;

public class PhaseFailuresTest {

	@Test
	public void aFailingPhasesExceptionBecomesAnErrorOfTheRunningFlowAndIsCounted() throws Exception {
		StandInAgent agent = StandInAgent.withSettings();
		// The utility service is started on this agent before the tracers are built.
		new MuleUtilityService().IAgentService_startService(agent, new HashMap());
		MuleMessageStartTracer start = new MuleMessageStartTracer(agent, new AttributeListing("name", "Mule|Message Processing"),
				new ProbeIdentification("org.mule.execution.MessageProcessingManager", "processMessage"), null);
		// The formatter fills {flow} with the flow name stored by the start tracer, here "orders".
		MulePhaseFailureTracer failure = new MulePhaseFailureTracer(agent, new AttributeListing("name", "Mule|Flows|{flow}|Phases:Phase Failures Per Interval",
				"nameformatter", MulePhaseProcessingFormatter.class.getName()),
				new ProbeIdentification("org.mule.execution.PhaseResultNotifier", "phaseFailure"), null);
		MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
		MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow("orders", context));

		// the flow's message processing is on the blame stack when one of its phases fails
		InvocationData processing = new InvocationData(start.getProbe(), null, null, event);
		StandInAgent.start(processing, start);
		// The exception is passed as the phaseFailure parameter, not thrown, so the error must
		// come from the tracer rather than from finish.
		StandInAgent.call(new InvocationData(failure.getProbe(), null, new IllegalStateException("Payload is not valid JSON")), null, failure);
		StandInAgent.finish(processing, null, null, start);

		// Exactly one snapshot is expected, carrying the exception's message.
		assertEquals(Arrays.asList("snapshot: Payload is not valid JSON"), ErrorFeature.getRecords());
		assertEquals("Payload is not valid JSON", ComponentTracer.current().getRootParameters().get("Error"));
		// The error is counted on the outer processing invocation, the one on the blame stack, not
		// on the phaseFailure call.
		assertEquals(1, processing.getErrorCount());
		assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getMetrics().get("Mule|Flows|orders|Phases:Phase Failures Per Interval"));
		// Clears the flow name stored by the start tracer so it is not read later as the current
		// flow.
		MuleFlowNameStore.clearFlowName();
	}
}
