/*
 * Checks payload capture on a single request and that the response closes the flow instance
 * whether or not payloads are shown. runRequest starts the message processing tracer and then
 * passes four events through the data mapper, HTTP requester and response content tracers, with
 * display.payload set as given. The captured payloads land in the transaction's root parameters,
 * and the flow instance metrics show one processed flow and no active one.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.content.MuleDataMapperTracer;
import com.dorratra.extensions.mule.content.MuleHttpRequestorTracer;
import com.dorratra.extensions.mule.content.MuleResponseContentTracer;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;

import org.junit.Test;

public class PayloadCaptureTest {

	private final MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
	private final Flow flow = new Flow("orders", context);

	/** Runs one request through the payload tracers with display.payload as given; returns the transaction's root parameters. */
	private Map<String, String> runRequest(String displayPayload, Map<String, Long> metrics) throws Exception {
		// display.payload is the only setting that differs between the two tests.
		StandInAgent agent = StandInAgent.withSettings("introscope.agent.mule.display.payload", displayPayload);
		// The utility service is started on this agent with an empty configuration before any
		// tracer runs.
		new MuleUtilityService().IAgentService_startService(agent, new HashMap());
		// Begins the transaction whose root parameters the method returns.
		ComponentTracer.begin();
		// The event ids become part of the requester's parameter names, for example "Request -
		// e-2".
		MuleEvent request = new MuleEvent("e-1", new MuleMessage("<order id='42'/>", context), flow);
		MuleEvent outgoing = new MuleEvent("e-2", new MuleMessage("GET /stock/42", context), flow);
		MuleEvent answer = new MuleEvent("e-3", new MuleMessage("in stock", context), flow);
		MuleEvent response = new MuleEvent("e-4", new MuleMessage("<accepted/>", context), flow);

		MuleMessageStartTracer start = new MuleMessageStartTracer(agent, new AttributeListing("name", "Mule|Flows|orders|Start"),
				new ProbeIdentification("org.mule.execution.MessageProcessingManager", "processMessage"), null);
		// The start tracer opens the flow instance and is never finished here; the response
		// content tracer is what closes it.
		StandInAgent.start(new InvocationData(start.getProbe(), null, null, request), start);
		MuleDataMapperTracer mapper = new MuleDataMapperTracer(agent, new AttributeListing(),
				new ProbeIdentification("com.mulesoft.datamapper.processor.DataMapperMessageProcessor", "process"), null);
		// The mapper call returns the request event, whose payload is captured as "Request
		// Payload".
		StandInAgent.call(new InvocationData(mapper.getProbe(), null, request), request, mapper);
		MuleHttpRequestorTracer requestor = new MuleHttpRequestorTracer(agent, new AttributeListing(),
				new ProbeIdentification("org.mule.module.http.internal.request.DefaultHttpRequester", "process"), null);
		// The outgoing event is the parameter and the answer is the return value, giving "Request
		// - e-2" and "Response - e-3".
		StandInAgent.call(new InvocationData(requestor.getProbe(), null, outgoing), answer, requestor);
		MuleResponseContentTracer content = new MuleResponseContentTracer(agent, new AttributeListing(),
				new ProbeIdentification("org.mule.module.http.internal.listener.HttpResponseBuilder", "build"), null);
		// Captures "Response Payload" and closes the flow instance, so Active Flow Instances
		// returns to 0 and Processed Flows reaches 1.
		StandInAgent.call(new InvocationData(content.getProbe(), null, response), null, content);

		// Closing the flow instance also clears the stored flow name.
		assertNull(MuleFlowNameStore.getFlowName());
		// Metrics are copied into the caller's map because the method returns the root parameters.
		metrics.putAll(agent.IAgent_getDataAccumulatorFactory().getMetrics());
		return ComponentTracer.current().getRootParameters();
	}

	@Test
	public void payloadsAreCapturedAndTheResponseClosesTheFlowInstance() throws Exception {
		Map<String, Long> metrics = new HashMap<String, Long>();
		Map<String, String> parameters = runRequest("true", metrics);

		assertEquals("<order id='42'/>", parameters.get("Request Payload"));
		assertEquals("GET /stock/42", parameters.get("Request - e-2"));
		assertEquals("in stock", parameters.get("Response - e-3"));
		assertEquals("<accepted/>", parameters.get("Response Payload"));
		assertEquals(Long.valueOf(0), metrics.get("Mule|Flows|orders:Active Flow Instances"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders:Processed Flows Per Interval"));
	}

	@Test
	public void withPayloadDisplayOffNothingIsCapturedButTheFlowInstanceCloses() throws Exception {
		Map<String, Long> metrics = new HashMap<String, Long>();
		// With display off, no payload parameter is written at all, yet the flow instance is still
		// counted and closed.
		assertTrue(runRequest("false", metrics).isEmpty());
		assertEquals(Long.valueOf(0), metrics.get("Mule|Flows|orders:Active Flow Instances"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders:Processed Flows Per Interval"));
	}
}
