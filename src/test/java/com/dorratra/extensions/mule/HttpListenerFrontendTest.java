package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MuleRequestHandlerFormatter;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.http.DefaultHttpListener;
import mulestandin.http.DefaultHttpRequest;
import mulestandin.http.HttpRequestContext;

import org.junit.Test;

public class HttpListenerFrontendTest {

	@Test
	public void aListenedRequestIsAFrontendNamedFromItsRequestWithItsParametersAndUser() {
		StandInAgent agent = StandInAgent.withSettings();
		DefaultHttpListener listener = new DefaultHttpListener(new Flow("orders", new MuleContext("shop:eu", "[orders].orders.work.manager")),
				"/orders/*");
		DefaultHttpListener.RequestHandler handler = listener.getRequestHandler();
		HttpRequestContext request = new HttpRequestContext(new DefaultHttpRequest("/orders/42", "X-Client", "mobile", "X-User", "alice"));

		// The name template fills {APP} from the context's application name, {URL} from the
		// listener path and <X-Client> from that request header; tracenaming builds the URL
		// parameter the same way, and userid.header.parameter names the header that supplies the
		// User ID.
		MuleRequestHandlerFrontendTracer frontend = new MuleRequestHandlerFrontendTracer(agent, new AttributeListing(
				"name", "Frontends|Apps|{APP}|URLs|{URL}|<X-Client>", "nameformatter", MuleRequestHandlerFormatter.class.getName(),
				"tracenaming", "{Request URI} from <X-Client> <X-Agent>", "userid.header.parameter", "X-User"),
				new ProbeIdentification("org.mule.module.http.internal.listener.DefaultHttpListener$1", "handleRequest"), null);
		InvocationData data = new InvocationData(frontend.getProbe(), handler, request, null);
		StandInAgent.start(data, frontend);
		handler.handleRequest(request, "e-1");
		StandInAgent.finish(data, null, null, frontend);

		assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getMetrics()
				.get("Frontends|Apps|shop_eu|URLs|/orders/*|mobile:Responses Per Interval"));
		Map<String, String> parameters = ComponentTracer.current().getExtraParameters();
		assertEquals("/orders/42", parameters.get("Request URI"));
		// X-Agent is not among the request's headers, so its placeholder yields "unknown-X-Agent"
		// instead of failing the name.
		assertEquals("/orders/42 from mobile unknown-X-Agent", parameters.get("URL"));
		assertEquals("/orders/*", parameters.get("Normalized URL"));
		assertEquals("orders", parameters.get("ATTR_Flow"));
		assertEquals("mobile", parameters.get("X-Client"));
		// User ID goes into the root parameters, not the extra parameters, and is read from the
		// X-User header named in the settings.
		assertEquals("alice", ComponentTracer.current().getRootParameters().get("User ID"));
	}
}
