/*
 * Follows one request through the async HTTP client across two threads. send runs executeRequest
 * inside a flow's blame point with the correlation tracer, which writes the CorID header and
 * records extra parameters, and the response-init tracer, which starts the response timing. The
 * first test then completes the handler on a new thread under MuleWorkRunTracer and checks three
 * things: that thread joins the request's correlation, it sees the caller's User ID, and the
 * response metrics cover the wait. The second test sends a header already named corid and checks
 * that its value is replaced.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.correlation.MuleGrizzlyAsyncHTTPCorrelationTracer;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mulestandin.async.AsyncCompletionHandler;
import mulestandin.async.FluentCaseInsensitiveStringsMap;
import mulestandin.async.Request;

import org.junit.Before;
import org.junit.Test;

public class AsyncHttpCorrelationTest {

	private static final ProbeIdentification EXECUTE = new ProbeIdentification("com.ning.http.client.AsyncHttpClient", "executeRequest");

	private StandInAgent agent;
	private MuleGrizzlyAsyncHTTPCorrelationTracer correlation;
	private MuleGrizzlyAsyncResponseInitTracer responseInit;

	@Before
	public void startAgent() throws Exception {
		// The flag is static and BootstrapTest sets it both ways, so it is fixed here before each
		// test rather than left to test order.
		MuleUtils.setIsMule3(true);
		agent = StandInAgent.withSettings();
		new MuleUtilityService().IAgentService_startService(agent, new HashMap<Object, Object>());
		correlation = new MuleGrizzlyAsyncHTTPCorrelationTracer(agent, new AttributeListing(), EXECUTE, null);
		// The {path} in metric.2 is cut to three segments, so the URL used below yields Mule|Async
		// HTTP|/api/v1/orders/.
		responseInit = new MuleGrizzlyAsyncResponseInitTracer(agent, new AttributeListing("metric.1",
				"Backends|{host}_{port}|Async Response:Average Response Time (ms)", "metric.2", "Mule|Async HTTP|{path}:Response Time (ms)"),
				EXECUTE, null);
		// Opens a transaction on the test thread with User ID "alice" as an outgoing parameter;
		// the first test expects it as a root parameter on the responder thread.
		ComponentTracer.begin().getCrossProcessDataCache().addParamOut("User ID", "alice");
	}

	/** A flow of this thread's transaction sends the request through the async HTTP client. */
	private void send(Request request, AsyncCompletionHandler handler) {
		BlamePointTracer flow = new BlamePointTracer(agent, new AttributeListing("name", "Mule|Flows|orders"),
				new ProbeIdentification("org.mule.construct.Flow", "process"), null);
		InvocationData flowCall = new InvocationData(flow.getProbe(), null);
		// The flow is started before executeRequest and finished after it, so the request is made
		// inside the flow's transaction.
		StandInAgent.start(flowCall, flow);
		StandInAgent.call(new InvocationData(EXECUTE, null, request, handler), null, correlation, responseInit);
		StandInAgent.finish(flowCall, null, null, flow);
	}

	@Test
	public void theResponseIsHandledOnAnotherThreadInTheRequestsCorrelationAndTimed() throws Throwable {
		// This map belongs to the request, so the CorID header written by the correlation tracer
		// can be read back from it.
		FluentCaseInsensitiveStringsMap headers = new FluentCaseInsensitiveStringsMap().add("Content-Type", "text/xml");
		AsyncCompletionHandler handler = new AsyncCompletionHandler();
		send(new Request("http://api.example.com:8080/api/v1/orders/42", headers), handler);

		Map<String, String> extra = ComponentTracer.current().getExtraParameters();
		// The header value is this transaction's outgoing id followed by ",MuleCallId=" and the
		// call id recorded in the extra parameters.
		String outgoing = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		String sent = outgoing + ",MuleCallId=" + extra.get("MuleCallId");
		assertEquals(Arrays.asList(sent), headers.get("CorID"));
		// Header values are recorded as extra parameters in list form, so a single value v is
		// stored as "[v]"; Content-Type shows the same form.
		assertEquals("[" + sent + "]", extra.get("Total-Correlation-Information"));
		assertEquals("[text/xml]", extra.get("Content-Type"));

		MuleWorkRunTracer run = new MuleWorkRunTracer(agent, new AttributeListing("name", "Mule|Async HTTP|Response"),
				new ProbeIdentification("com.ning.http.client.AsyncCompletionHandler", "onCompleted"), null);
		// The response comes at least 30 ms after executeRequest, so both response-time metrics
		// are expected to be at least 30.
		Thread.sleep(30);
		// Slot 0 receives the responder thread's tracer and slot 1 any throwable, because a
		// failure on that thread would not fail the test by itself.
		Object[] seen = new Object[2];
		Thread responder = new Thread(() -> {
			try {
				// The handler is the traced object of onCompleted, the same object that was passed
				// to executeRequest.
				InvocationData call = new InvocationData(run.getProbe(), handler, "200 OK");
				StandInAgent.start(call, run);
				handler.onCompleted("200 OK");
				seen[0] = ComponentTracer.current();
				StandInAgent.finish(call, null, null, run);
			} catch (Throwable t) {
				seen[1] = t;
			}
		});
		responder.start();
		responder.join();

		assertEquals(null, seen[1]);
		// Only the part of the outgoing header before its first comma is the correlation id
		// itself.
		assertEquals(outgoing.split(",")[0], ((ComponentTracer) seen[0]).getCrossProcessDataCache().getCorrelationID());
		assertEquals("alice", ((ComponentTracer) seen[0]).getRootParameters().get("User ID"));
		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertTrue(metrics.get("Backends|api.example.com_8080|Async Response:Average Response Time (ms)") >= 30);
		assertTrue(metrics.get("Mule|Async HTTP|/api/v1/orders/:Response Time (ms)") >= 30);
		// The responder thread ran onCompleted once, so MuleWorkRunTracer's metric counts one
		// response.
		assertEquals(Long.valueOf(1), metrics.get("Mule|Async HTTP|Response:Responses Per Interval"));
	}

	@Test
	public void anExistingCoridHeaderIsReplaced() {
		// The header map ignores case, so "corid" is the same header as CorID; the test expects a
		// single value, the new one, in its place.
		FluentCaseInsensitiveStringsMap headers = new FluentCaseInsensitiveStringsMap().add("corid", "stale-id");
		send(new Request("http://api.example.com:8080/api/v1/orders/42", headers), new AsyncCompletionHandler());

		Map<String, String> extra = ComponentTracer.current().getExtraParameters();
		String sent = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() + ",MuleCallId=" + extra.get("MuleCallId");
		assertEquals(Arrays.asList(sent), headers.get("corid"));
		// The stale header is not recorded as an extra parameter.
		assertFalse(extra.containsKey("corid"));
	}
}
