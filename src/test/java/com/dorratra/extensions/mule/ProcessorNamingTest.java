/*
 * Checks how processor calls are named by flow, category and class, and what happens once more
 * processor names are seen than the clamp allows. With a clamp of one, the first processor keeps
 * its own metric and the second goes to a shared default metric, with its full path kept as a
 * parameter. Documentation annotations on a processor are copied into the trace parameters.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorratra.extensions.mule.formatter.MuleMessageProcessorFormatter;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.naming.CustomProcessor;

import org.junit.Test;
import org.mule.api.processor.LoggerMessageProcessor;

public class ProcessorNamingTest {

	/** The processor clamp is read once, from the first agent: one processor name fits. */
	private final StandInAgent agent = StandInAgent.withSettings("introscope.agent.mule.processor.clamp", "1");

	/** The agent's part for one processor's process(event) call. */
	private void process(Object processor, MuleEvent event) {
		// A new tracer is built for each call, with the processor's own class as the probe class
		// so the formatter can derive the category and class name.
		MuleProcessorDetailsTracer tracer = new MuleProcessorDetailsTracer(agent, new AttributeListing("name",
				"Mule|Flows|{flow}|Processors|{category}|{processor}", "nameformatter", MuleMessageProcessorFormatter.class.getName()),
				new ProbeIdentification(processor.getClass().getName(), "process"), null);
		// The event is both the parameter and the return value.
		StandInAgent.call(new InvocationData(tracer.getProbe(), processor, event), event, tracer);
	}

	@Test
	public void aProcessorIsNamedByFlowTypeAndClassAndPastTheClampByDefault() {
		ComponentTracer.begin();
		MuleContext context = new MuleContext("shop", "[orders].orders.work.manager");
		MuleEvent event = new MuleEvent("e-1", new MuleMessage("<order/>", context), new Flow("orders", context));
		LoggerMessageProcessor logger = new LoggerMessageProcessor();
		// A documentation annotation keyed by QName appears as an extra parameter under the
		// QName's "{namespace}local" string form.
		logger.setAnnotations(Collections.<QName, Object>singletonMap(
				new QName("http://www.mulesoft.org/schema/mule/documentation", "name"), "Log order"));

		process(logger, event);
		Map<String, String> parameters = ComponentTracer.current().getExtraParameters();
		assertEquals("Log order", parameters.get("{http://www.mulesoft.org/schema/mule/documentation}name"));
		// The first processor fits within the clamp, so its own path is used and no Actual Path is
		// recorded.
		assertFalse(parameters.containsKey("Actual Path"));

		// The second processor exceeds the clamp of one: it is counted under
		// "Mule|Processor|DefaultProcessors" and its full name is kept as Actual Path.
		process(new CustomProcessor(), event);
		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		// A LoggerMessageProcessor falls in the "Logging" category, while a class of no known type
		// falls in "Default".
		assertEquals(Long.valueOf(1), metrics.get("Mule|Flows|orders|Processors|Logging|LoggerMessageProcessor:Responses Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Processor|DefaultProcessors:Responses Per Interval"));
		assertEquals("Mule|Flows|orders|Processors|Default|CustomProcessor", parameters.get("Actual Path"));
	}

	@Test
	public void aProcessorOfNoKnownTypeIsOfTheDefaultCategory() {
		// No event is given, and {category} alone still resolves from the processor class.
		InvocationData data = new InvocationData(new ProbeIdentification(CustomProcessor.class.getName(), "process"), new CustomProcessor());
		assertEquals("Processors|Default", new MuleMessageProcessorFormatter(agent).INameFormatter_format("Processors|{category}", data));
	}
}
