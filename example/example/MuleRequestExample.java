/*
 * Builds the tracers of a Mule monitoring extension with their probe settings and walks them
 * through one HTTP request to the flow "orders" via StandInAgent's start, call and finish entry
 * points. The frontend and message-start tracers are opened with start and closed with finish, and
 * the processor, phase and response tracers run between them through call. The agent's accumulated
 * metrics and the parameters read from ComponentTracer.current() are the shared state printed at
 * the end. The calls must stay in Mule's order: outer invocations open before inner ones and close
 * after them.
 */
package example;

import com.dorratra.extensions.mule.MuleMessageStartTracer;
import com.dorratra.extensions.mule.MulePhaseProcessingTracer;
import com.dorratra.extensions.mule.MuleProcessorDetailsTracer;
import com.dorratra.extensions.mule.MuleRequestHandlerFrontendTracer;
import com.dorratra.extensions.mule.content.MuleResponseContentTracer;
import com.dorratra.extensions.mule.formatter.MuleMessageProcessorFormatter;
import com.dorratra.extensions.mule.formatter.MulePhaseProcessingFormatter;
import com.dorratra.extensions.mule.formatter.MuleRequestHandlerFormatter;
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
import mulestandin.gateway.MessageProcessContext;
import mulestandin.http.DefaultHttpListener;
import mulestandin.http.DefaultHttpRequest;
import mulestandin.http.HttpRequestContext;
import mulestandin.naming.CustomProcessor;

import org.mule.api.processor.LoggerMessageProcessor;

/**
 * Plays the monitoring agent's part for one made-up HTTP request to the flow "orders" (a logger and an application
 * processor), then prints what the agent recorded. The agent is the stand-in in stubs/agent; the Mule objects are
 * stand-ins from stubs/mule and real mule-core classes.
 */
public class MuleRequestExample {

	public static void main(String[] args) throws Exception {
		// The agent, its settings, and the extension's agent service, started as the agent does
		StandInAgent agent = StandInAgent.withSettings("introscope.agent.mule.display.payload", "true");
		// The agent service is started before any tracer is built, since every tracer constructor
		// below receives this agent; it is given an empty map.
		new MuleUtilityService().IAgentService_startService(agent, new HashMap<String, Object>());

		// The tracers, with the parameters the agent's probe directives would give them
		MuleRequestHandlerFrontendTracer frontend = new MuleRequestHandlerFrontendTracer(agent, new AttributeListing(
				"name", "Frontends|Apps|{APP}|URLs|{URL}", "nameformatter", MuleRequestHandlerFormatter.class.getName(),
				"tracenaming", "{APP} {URL} from <X-Client>", "userid.header.parameter", "X-User"),
				probe("org.mule.module.http.internal.listener.DefaultHttpListener$RequestHandler", "handleRequest"), null);
		MuleMessageStartTracer messageStart = new MuleMessageStartTracer(agent, new AttributeListing("name", "Mule|Message Processing"),
				probe("org.mule.execution.MuleMessageProcessingManager", "processMessage"), null);
		MuleProcessorDetailsTracer processorTracer = new MuleProcessorDetailsTracer(agent, new AttributeListing(
				"name", "Mule|Flows|{flow}|Processors|{category}|{processor}", "nameformatter", MuleMessageProcessorFormatter.class.getName()),
				probe("org.mule.api.processor.MessageProcessor", "process"), null);
		MulePhaseProcessingTracer phaseTracer = new MulePhaseProcessingTracer(agent, new AttributeListing(
				"name", "Mule|Flows|{flow}", "nameformatter", MulePhaseProcessingFormatter.class.getName()),
				probe("org.mule.execution.AsyncResponseFlowProcessingPhase", "runPhase"), null);
		MuleResponseContentTracer response = new MuleResponseContentTracer(agent, new AttributeListing(),
				probe("org.mule.module.http.internal.listener.HttpMessageProcessorTemplate", "sendResponseToClient"), null);

		// The made-up application: flow "orders" behind an HTTP listener on /orders/*
		MuleContext muleContext = new MuleContext("shop", "[orders].orders.work.manager");
		// The loop below traces these processors in array order, so the logger is traced first and
		// the custom processor second.
		Object[] processors = { new LoggerMessageProcessor(), new CustomProcessor() };
		Flow orders = new Flow("orders", muleContext, processors);
		DefaultHttpListener listener = new DefaultHttpListener(orders, "/orders/*");
		DefaultHttpListener.RequestHandler handler = listener.getRequestHandler();
		HttpRequestContext request = new HttpRequestContext(
				new DefaultHttpRequest("/orders/42", "X-Client", "mobile", "X-User", "alice"));

		// The request, traced in the order Mule calls the methods
		InvocationData handling = new InvocationData(frontend.getProbe(), handler, request, null);
		// The frontend invocation is opened before handleRequest runs, so the event created there
		// with id "event-1" falls inside it.
		StandInAgent.start(handling, frontend);
		MuleEvent event = handler.handleRequest(request, "event-1");
		MessageProcessContext context = new MessageProcessContext(orders);
		// No instance or arguments are passed; only the context carries the flow "orders".
		InvocationData processing = new InvocationData(messageStart.getProbe(), null, null, context);
		StandInAgent.start(processing, messageStart);
		for (Object processor : processors) {
			// Each processor gets a probe built from its own runtime class name rather than the
			// MessageProcessor probe held by processorTracer, so the logger and the custom
			// processor are identified separately.
			InvocationData call = new InvocationData(probe(processor.getClass().getName(), "process"), processor, event);
			StandInAgent.call(call, event, processorTracer);
		}
		// An HTTP listener request runs through the AsyncResponseFlowProcessingPhase: its template is no EndPhaseTemplate
		StandInAgent.call(new InvocationData(phaseTracer.getProbe(), null, null, context, null), null, phaseTracer);
		// The response invocation passes the event as its argument and has no instance.
		StandInAgent.call(new InvocationData(response.getProbe(), null, event, null), null, response);
		// The two invocations close in reverse order of their starts, so message processing
		// finishes inside the request handling.
		StandInAgent.finish(processing, null, null, messageStart);
		StandInAgent.finish(handling, null, null, frontend);

		System.out.println("Metrics:");
		// The metrics are read from the agent's data accumulator factory as a map from metric name
		// to a long value.
		for (Map.Entry<String, Long> metric : agent.IAgent_getDataAccumulatorFactory().getMetrics().entrySet()) {
			System.out.println("  " + metric.getKey() + " = " + metric.getValue());
		}
		// This is read only after both finish calls, so the parameters shown are the ones the
		// whole request has set.
		System.out.println("Transaction root parameters: " + ComponentTracer.current().getRootParameters());
		System.out.println("Transaction parameters: " + ComponentTracer.current().getExtraParameters());
	}

	/**
	 * Pairs a class name and a method name into the identification that the tracers and
	 * invocations above take.
	 */
	private static ProbeIdentification probe(String className, String methodName) {
		return new ProbeIdentification(className, methodName);
	}
}
