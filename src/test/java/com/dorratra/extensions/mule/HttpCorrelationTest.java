/*
 * Checks that inbound tracers adopt a correlation sent by a caller. The outbound endpoint tracer
 * sets a CorID outbound property, and the routing tracer adopts it from the matching inbound
 * property. The listener's request handler, the HTTP server connection and the response tracers
 * each adopt a CorID header, and the first two also bring over the caller's User ID, with
 * MuleCallId arriving as MuleCallerId. Each receiving side runs on a fresh thread through
 * onAnotherThread, so the id it ends with cannot come from the test thread's own transaction. The
 * last test shows that a request without the header gets a new id for each receiver.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.dorratra.extensions.mule.correlation.MuleHTTPInboundCorrelationTracer;
import com.dorratra.extensions.mule.correlation.MuleHTTPResponseCorrelationTracer;
import com.dorratra.extensions.mule.correlation.MuleOutboundEndpointCorrelationTracer;
import com.dorratra.extensions.mule.correlation.MuleRequestHandlerCorrelationTracer;
import com.dorratra.extensions.mule.correlation.MuleRoutingCorrelationTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.http.DefaultHttpListener;
import mulestandin.http.DefaultHttpRequest;
import mulestandin.http.HttpMessageProcessTemplate;
import mulestandin.http.HttpRequest;
import mulestandin.http.HttpRequestContext;
import mulestandin.http.HttpServerConnection;

import org.junit.Test;

public class HttpCorrelationTest {

	/**
	 * JUnit creates a new instance for each test, so every test has its own agent and flow.
	 */
	private final StandInAgent agent = StandInAgent.withSettings();
	private final MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
	private final Flow flow = new Flow("orders", context);

	private <T extends ITracer> T tracer(Class<T> type, String traced, String method) throws Exception {
		// All tracers used here share a public constructor (agent, attributes, probe, Object);
		// getConstructor throws if one lacks it.
		return type.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
				.newInstance(agent, new AttributeListing(), new ProbeIdentification(traced, method), null);
	}

	/** Runs the call on a fresh thread with a transaction of its own and returns its correlation id afterwards. */
	private static String onAnotherThread(final Callable<Object> call) throws Exception {
		// A new executor for each call gives each receiving side a new thread; it is shut down in
		// the finally block.
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			return thread.submit(new Callable<String>() {
				public String call() throws Exception {
					// The thread gets its own transaction before the tracer runs; the id returned
					// is whatever the tracer leaves in it.
					ComponentTracer.begin();
					call.call();
					return ComponentTracer.current().getCrossProcessDataCache().getCorrelationID();
				}
			}).get();
		} finally {
			thread.shutdown();
		}
	}

	/** The outgoing correlation of a transaction on this thread that passes on a user and a call id. */
	private static String outgoingCorrelation() {
		// The caller passes on User ID "alice" and MuleCallId "call-7"; the returned header string
		// carries them with the id.
		ComponentTracer.begin().getCrossProcessDataCache().addParamOut("User ID", "alice");
		ComponentTracer.current().getCrossProcessDataCache().addParamOut("MuleCallId", "call-7");
		return new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
	}

	@Test
	public void theOutboundCorIDPropertyIsAdoptedFromTheInboundOneOnAnotherThread() throws Exception {
		ComponentTracer.begin();
		MuleEvent sent = new MuleEvent("e-1", new MuleMessage("<order/>", context), flow);
		MuleOutboundEndpointCorrelationTracer outbound = tracer(MuleOutboundEndpointCorrelationTracer.class,
				"org.mule.endpoint.DefaultOutboundEndpoint", "process");
		// The event is both the argument and the return value of process.
		StandInAgent.call(new InvocationData(outbound.getProbe(), null, sent), sent, outbound);
		String id = ComponentTracer.current().getCrossProcessDataCache().getCorrelationID();
		assertNotNull(id);

		final MuleMessage received = new MuleMessage("<order/>", context);
		// The outbound CorID property of the sent message becomes the inbound property of the
		// received one, as the receiving side would see it.
		received.setInboundProperty("CorID", sent.getMessage().getOutboundProperty("CorID"));
		final MuleRoutingCorrelationTracer routing = tracer(MuleRoutingCorrelationTracer.class,
				"org.mule.transport.AbstractMessageReceiver", "routeMessage");
		assertEquals(id, onAnotherThread(new Callable<Object>() {
			public Object call() {
				StandInAgent.call(new InvocationData(routing.getProbe(), null, received), null, routing);
				return null;
			}
		}));
	}

	@Test
	public void theCorIDHeaderIsAdoptedWithItsCallerAndUserOnAnotherThread() throws Exception {
		String header = outgoingCorrelation();
		String id = ComponentTracer.current().getCrossProcessDataCache().getCorrelationID();
		final DefaultHttpListener.RequestHandler handler = new DefaultHttpListener(flow, "/orders").getRequestHandler();
		// The header is named in lower case here and CorID for the transport tracers below; both
		// are expected to be adopted.
		final HttpRequestContext request = new HttpRequestContext(new DefaultHttpRequest("/orders", "corid", header));
		final MuleRequestHandlerCorrelationTracer listener = tracer(MuleRequestHandlerCorrelationTracer.class,
				"org.mule.module.http.internal.listener.DefaultHttpListener$1", "handleRequest");
		final String[] roots = new String[2];
		assertEquals(id, onAnotherThread(new Callable<Object>() {
			public Object call() {
				// The handler is the traced object; the request context and a null fill the two
				// arguments.
				StandInAgent.call(new InvocationData(listener.getProbe(), handler, request, null), null, listener);
				roots[0] = ComponentTracer.current().getRootParameters().get("MuleCallerId");
				return roots[1] = ComponentTracer.current().getRootParameters().get("User ID");
			}
		}));
		// The caller's MuleCallId arrives as the root parameter MuleCallerId.
		assertEquals("call-7", roots[0]);
		assertEquals("alice", roots[1]);

		final HttpServerConnection connection = new HttpServerConnection(new HttpRequest("CorID", header));
		final MuleHTTPInboundCorrelationTracer inbound = tracer(MuleHTTPInboundCorrelationTracer.class,
				"org.mule.transport.http.HttpServerConnection", "readRequest");
		assertEquals(id, onAnotherThread(new Callable<Object>() {
			public Object call() {
				InvocationData data = new InvocationData(inbound.getProbe(), connection);
				StandInAgent.start(data, inbound);
				// The request returned by readRequest is passed as the call's result when the
				// tracer finishes.
				StandInAgent.finish(data, connection.readRequest(), null, inbound);
				return roots[1] = ComponentTracer.current().getRootParameters().get("User ID");
			}
		}));
		assertEquals("alice", roots[1]);

		final HttpMessageProcessTemplate template = new HttpMessageProcessTemplate(new HttpServerConnection(new HttpRequest("CorID", header)));
		final MuleHTTPResponseCorrelationTracer response = tracer(MuleHTTPResponseCorrelationTracer.class,
				"org.mule.transport.http.HttpMessageProcessTemplate", "sendResponseToClient");
		assertEquals(id, onAnotherThread(new Callable<Object>() {
			public Object call() {
				// The cast passes one null argument instead of a null varargs array.
				StandInAgent.call(new InvocationData(response.getProbe(), template, (Object) null), null, response);
				return null;
			}
		}));
	}

	@Test
	public void noCorrelationHeaderGivesANewCorrelation() throws Exception {
		final String old = outgoingCorrelation();
		final HttpServerConnection connection = new HttpServerConnection(new HttpRequest("Host", "shop"));
		final MuleHTTPInboundCorrelationTracer inbound = tracer(MuleHTTPInboundCorrelationTracer.class,
				"org.mule.transport.http.HttpServerConnection", "readRequest");
		final DefaultHttpListener.RequestHandler handler = new DefaultHttpListener(flow, "/orders").getRequestHandler();
		final HttpRequestContext request = new HttpRequestContext(new DefaultHttpRequest("/orders", "Host", "shop"));
		final MuleRequestHandlerCorrelationTracer listener = tracer(MuleRequestHandlerCorrelationTracer.class,
				"org.mule.module.http.internal.listener.DefaultHttpListener$1", "handleRequest");

		String fromTransport = onAnotherThread(new Callable<Object>() {
			public Object call() {
				// A CorrelationId is built from the old header on this thread; the asserts below
				// still require a new id afterwards.
				new CorrelationId(old);
				InvocationData data = new InvocationData(inbound.getProbe(), connection);
				StandInAgent.start(data, inbound);
				StandInAgent.finish(data, connection.readRequest(), null, inbound);
				return null;
			}
		});
		String fromListener = onAnotherThread(new Callable<Object>() {
			public Object call() {
				StandInAgent.call(new InvocationData(listener.getProbe(), handler, request, null), null, listener);
				return null;
			}
		});
		assertNotNull(fromTransport);
		assertNotNull(fromListener);
		// Compared with the part of the old header before its first comma, which is the id itself.
		assertNotEquals(old.split(",")[0], fromTransport);
		// The two receivers, each without a header, must end with different ids.
		assertNotEquals(fromTransport, fromListener);
	}
}
