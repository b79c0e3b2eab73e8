/*
 * Carries a proxy flow's correlation from the listener thread to the async response thread through
 * a flow variable. The throttling phase tracer runs inside a transaction that passes on MuleCallId
 * "call-7" and stores the outgoing correlation in the event's CorID variable for the proxy flow.
 * The async phase tracer, run on a new thread, adopts that correlation and removes the variable.
 * startAgent must run first in each test because it builds both tracers on a fresh agent. With the
 * gateway disabled the async side adopts nothing and leaves the variable as it was.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.extensions.mule.correlation.MuleAsyncPhaseProcessingCorrelationTracer;
import com.dorratra.extensions.mule.correlation.MuleThrottlingPhaseProcessingCorrelationTracer;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.gateway.HttpMessageProcessTemplate;
import mulestandin.gateway.MessageProcessContext;

import org.junit.Test;

public class GatewayProxyCorrelationTest {

	private MuleThrottlingPhaseProcessingCorrelationTracer throttling;
	private MuleAsyncPhaseProcessingCorrelationTracer async;

	private void startAgent(String... settings) throws Exception {
		StandInAgent agent = StandInAgent.withSettings(settings);
		new MuleUtilityService().IAgentService_startService(agent, new HashMap());
		throttling = new MuleThrottlingPhaseProcessingCorrelationTracer(agent, new AttributeListing(),
				new ProbeIdentification("org.mule.module.http.internal.listener.ThrottlingPhase", "runPhase"), null);
		async = new MuleAsyncPhaseProcessingCorrelationTracer(agent, new AttributeListing(),
				new ProbeIdentification("org.mule.execution.AsyncResponseFlowProcessingPhase", "runPhase"), null);
	}

	/** The throttling phase runs on the listener's thread, in a transaction that passes on a MuleCallId. */
	private MuleEvent throttlingPhase(String flowName, String[] correlationId) {
		// Both flow names share this work manager, so whether CorID is set depends on the flow
		// name given.
		MuleContext context = new MuleContext("gateway", "[orders-api].proxy.work.manager");
		MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow(flowName, context));
		// Opens a transaction on this thread whose outgoing MuleCallId is "call-7"; the CorID
		// value ends with it.
		ComponentTracer.begin().getCrossProcessDataCache().addParamOut("MuleCallId", "call-7");
		StandInAgent.call(new InvocationData(throttling.getProbe(), null, new HttpMessageProcessTemplate(event),
				new MessageProcessContext(event.getFlowConstruct()), null), null, throttling);
		// Read after the phase, so it is the id this transaction passes on.
		correlationId[0] = ComponentTracer.current().getCrossProcessDataCache().getCorrelationID();
		return event;
	}

	/** The async phase runs on another thread: returns the correlation that thread then has. */
	private CrossProcessDataCache asyncPhaseOnAnotherThread(final MuleEvent event) throws InterruptedException {
		// A one-slot array lets the worker hand back its cache; join() makes the worker's write
		// visible to this thread.
		final CrossProcessDataCache[] cache = new CrossProcessDataCache[1];
		Thread worker = new Thread() {
			public void run() {
				StandInAgent.call(new InvocationData(async.getProbe(), null, new HttpMessageProcessTemplate(event), null, null), null, async);
				cache[0] = ComponentTracer.current().getCrossProcessDataCache();
			}
		};
		worker.start();
		worker.join();
		return cache[0];
	}

	@Test
	public void theProxyFlowsCorrelationIsCarriedToTheAsyncPhaseThroughTheCorIdFlowVariable() throws Exception {
		startAgent();
		String[] correlationId = new String[1];
		MuleEvent event = throttlingPhase("proxy", correlationId);
		// The variable holds the correlation id followed by ",MuleCallId=call-7".
		assertEquals(correlationId[0] + ",MuleCallId=call-7", event.getFlowVariable("CorID"));

		CrossProcessDataCache adopted = asyncPhaseOnAnotherThread(event);
		assertEquals(correlationId[0], adopted.getCorrelationID());
		// The caller's MuleCallId arrives on the other thread as an incoming parameter of the same
		// name.
		assertEquals("call-7", adopted.getStringParamIn("MuleCallId"));
		// The variable is removed once the async phase has adopted it.
		assertNull(event.getFlowVariable("CorID"));
	}

	@Test
	public void onlyProxyFlowsGetTheCorIdFlowVariable() throws Exception {
		startAgent();
		// The same setup with the flow named "orders" leaves no CorID variable.
		assertNull(throttlingPhase("orders", new String[1]).getFlowVariable("CorID"));
	}

	@Test
	public void theAsyncPhaseAdoptsNothingWhileTheGatewayIsDisabled() throws Exception {
		startAgent("introscope.agent.mule.apigateway.enable", "false");
		MuleEvent event = throttlingPhase("proxy", new String[1]);
		// Whatever the throttling phase left, whether null or not, must still be there after the
		// async phase.
		String corId = (String) event.getFlowVariable("CorID");

		assertNull(asyncPhaseOnAnotherThread(event).getCorrelationID());
		assertEquals(corId, event.getFlowVariable("CorID"));
	}
}
