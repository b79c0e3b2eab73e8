/*
 * Checks how MuleCXFServerProcessorFormatter names a SOAP call. format builds a message with an
 * inbound request path and a soapaction, wraps it in an event on the flow "orders", and fills
 * {namespace} with the path and {operationname} with the action.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;

import com.dorratra.extensions.mule.formatter.MuleCXFServerProcessorFormatter;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;

import org.junit.Test;

public class CXFNamingTest {

	private final MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");

	private String format(String soapAction) {
		MuleMessage message = new MuleMessage("<soap:Envelope/>", context);
		message.setInboundProperty("http.request.path", "/services/orders");
		message.setInboundProperty("soapaction", soapAction);
		InvocationData data = new InvocationData(new ProbeIdentification("org.mule.module.cxf.CxfInboundMessageProcessor", "process"),
				null, new MuleEvent("e-1", message, new Flow("orders", context)));
		// Each call builds its own formatter on an agent with default settings.
		return new MuleCXFServerProcessorFormatter(StandInAgent.withSettings()).INameFormatter_format("WebServices|{namespace}|{operationname}", data);
	}

	@Test
	public void aSoapCallIsNamedByItsPathAndSoapAction() {
		assertEquals("WebServices|/services/orders|getOrder", format("getOrder"));
		// A soapaction of two double quotes, an empty quoted action, is named "default".
		assertEquals("WebServices|/services/orders|default", format("\"\""));
	}
}
