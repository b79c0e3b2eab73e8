/*
 * Checks how MuleRoutingFormatter fills {flowName} and {receiver} in name templates for a
 * receiver's routeMessage probe. format calls the formatter directly, with no tracer, on a
 * MessageReceiver that sits in a named Flow. The expected receiver label follows the probe's class
 * name. MuleFlowNameStore keeps a flow name through static calls, so it is cleared after each
 * test.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.extensions.mule.routing.MuleRoutingFormatter;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.naming.MessageReceiver;

import org.junit.After;
import org.junit.Test;

public class ReceiverNamingTest {

	private final MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");

	/**
	 * The receiver class is used only as the probe's class name; the flow name goes into the
	 * receiver's Flow.
	 */
	private String format(StandInAgent agent, String template, String receiverClass, String flow) {
		InvocationData data = new InvocationData(new ProbeIdentification(receiverClass, "routeMessage"),
				new MessageReceiver(new Flow(flow, context)));
		return new MuleRoutingFormatter(agent).INameFormatter_format(template, data);
	}

	@After
	public void endOfTheThreadsFlow() {
		// Without this, a flow name stored by one test would still be there for the next one.
		MuleFlowNameStore.clearFlowName();
	}

	@Test
	public void aReceiverIsNamedAfterItsFlowAndTransport() {
		assertEquals("Mule|Flows|orders|Mule-Http", format(StandInAgent.withSettings(), "Mule|Flows|{flowName}|{receiver}",
				"org.mule.transport.http.HttpMessageReceiver", "orders"));
	}

	@Test
	public void aTemplateWithoutFlowNameNeitherResolvesNorClampsTheFlow() {
		// A clamp of 1 allows only one flow name to be taken in.
		StandInAgent agent = StandInAgent.withSettings("introscope.agent.mule.flow.clamp", "1");
		// created by the agent at start, this tracer loads the flow clamp: one flow name fits
		new MuleMessageStartTracer(agent, new AttributeListing(), new ProbeIdentification("org.mule.execution.MessageProcessingManager", "processMessage"), null);

		// The template has no {flowName}, so "billing" should neither be stored nor use up the
		// clamp; the listener class is expected to give "Mule-Generic".
		assertEquals("Receivers|Mule-Generic", format(agent, "Receivers|{receiver}", "org.mule.module.http.internal.listener.HttpListenerImpl", "billing"));
		assertNull(MuleFlowNameStore.getFlowName());
		// Because "billing" took no slot, "orders" still fits within the clamp of 1 and resolves.
		assertEquals("orders|Mule-Vm", format(agent, "{flowName}|{receiver}", "org.mule.transport.vm.VmMessageReceiver", "orders"));
	}
}
