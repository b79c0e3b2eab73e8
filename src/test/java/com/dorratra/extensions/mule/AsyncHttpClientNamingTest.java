/*
 * Checks how a traced async HTTP call gets its backend metric name. callNamed starts the utility
 * service on an agent built from the given settings and runs one executeRequest through a
 * BackendTracer whose formatter is MuleHTTPAsyncClientFormatter. It then reads the resulting
 * resource name back from the agent's metrics. The two tests compare the default, which cuts the
 * path to three segments, with the web-service filter setting turned off, which keeps the whole
 * path.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MuleHTTPAsyncClientFormatter;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

import mulestandin.async.AsyncCompletionHandler;
import mulestandin.async.FluentCaseInsensitiveStringsMap;
import mulestandin.async.Request;

import org.junit.Test;

public class AsyncHttpClientNamingTest {

	private static final String TEMPLATE = "Backends|{protocol}|{host}_{port}{path}|{url}";

	/** The async HTTP call as the agent traces it, after starting the extension's service with the given settings. */
	private static String callNamed(String url, String... settings) throws Exception {
		// Settings come as name then value pairs, as in the second test; with none the agent runs
		// on its defaults.
		StandInAgent agent = StandInAgent.withSettings(settings);
		new MuleUtilityService().IAgentService_startService(agent, new HashMap<Object, Object>());
		BackendTracer backend = new BackendTracer(agent, new AttributeListing("name", TEMPLATE,
				"nameformatter", MuleHTTPAsyncClientFormatter.class.getName()),
				new ProbeIdentification("com.ning.http.client.AsyncHttpClient", "executeRequest"), null);
		Request request = new Request(url, new FluentCaseInsensitiveStringsMap());
		// The traced object is null and the arguments are the request and handler, matching
		// executeRequest(request, handler); the call returns null.
		StandInAgent.call(new InvocationData(backend.getProbe(), null, request, new AsyncCompletionHandler()), null, backend);
		// Takes the first metric ending in ":Responses Per Interval" and cuts it at its last ':',
		// leaving the resource name; if there is no such metric the result is null.
		for (String metric : agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet()) {
			if (metric.endsWith(":Responses Per Interval")) {
				return metric.substring(0, metric.lastIndexOf(':'));
			}
		}
		return null;
	}

	@Test
	public void theRequestUriFillsTheBackendNameWithItsPathCutToThreeSegments() throws Exception {
		// The path /api/v1/orders/42 keeps three segments with a trailing slash, /api/v1/orders/,
		// while {url} keeps the full path with 42.
		assertEquals("Backends|https|api.example.com_8443/api/v1/orders/|https_//api.example.com_8443/api/v1/orders/42",
				callNamed("https://api.example.com:8443/api/v1/orders/42"));
	}

	@Test
	public void withTheWebServiceFilterOffTheWholePathStays() throws Exception {
		// With introscope.agent.mule.filter.webservices set to false, {path} keeps the fourth
		// segment, 42.
		assertEquals("Backends|http|api.example.com_8080/api/v1/orders/42|http_//api.example.com_8080/api/v1/orders/42",
				callNamed("http://api.example.com:8080/api/v1/orders/42", "introscope.agent.mule.filter.webservices", "false"));
	}
}
