/*
 * Checks that the outbound endpoint formatter fills {protocol} from the endpoint URI's scheme and
 * {uri} from the URI itself.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MuleOutboundEndpointFormatter;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;

import mulestandin.naming.Endpoint;

import org.junit.Test;

public class OutboundEndpointNamingTest {

	@Test
	public void anOutboundEndpointIsNamedByItsProtocolAndUri() {
		InvocationData data = new InvocationData(new ProbeIdentification("org.mule.endpoint.DefaultOutboundEndpoint", "process"),
				new Endpoint("billing-out", "http://billing:8081/invoices"));
		assertEquals("Backends|Mule|http|http_//billing_8081/invoices", new MuleOutboundEndpointFormatter(StandInAgent.withSettings())
				.INameFormatter_format("Backends|Mule|{protocol}|{uri}", data));
	}
}
