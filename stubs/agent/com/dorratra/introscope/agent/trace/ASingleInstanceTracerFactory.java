/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/** Base of every tracer: made with the tracer's parameters ('name' template, 'nameformatter' class) and its probe. */
public abstract class ASingleInstanceTracerFactory implements ITracer {

	private final IAgent agent;
	private final AttributeListing parameters;
	private final ProbeIdentification probe;
	private INameFormatter formatter;

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		this.agent = agent;
		this.parameters = parameters;
		this.probe = probe;
	}

	public IAgent getAgent() { return agent; }
	public String getParameter(String key) { return parameters.get(key); }
	public IModuleFeedbackChannel getModuleFeedback() { return agent.IAgent_getModuleFeedback(); }
	public DataAccumulatorFactory getDataAccumulatorFactory() { return agent.IAgent_getDataAccumulatorFactory(); }
	public ComponentTracer getComponentTracer() { return ComponentTracer.current(); }
	public ProbeIdentification getProbe() { return probe; }

	/** The 'reentrancy' parameter when it is set, else the default. */
	protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
		String level = getParameter("reentrancy");
		return level == null ? defaultLevel : ReentrancyLevel.valueOf(level);
	}

	/** The 'name' template through the tracer's name formatter; unchanged without one. */
	public String formatParameterizedName(InvocationData data) {
		String template = getParameter("name");
		if (template == null) {
			template = probe.getRuntimeSimpleClassName() + "|" + probe.getProbeMethodName();
		}
		String formatterClass = getParameter("nameformatter");
		if (formatterClass == null) {
			return template;
		}
		if (formatter == null) {
			try {
				formatter = (INameFormatter) Class.forName(formatterClass).getConstructor(IAgent.class).newInstance(agent);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot make name formatter " + formatterClass, e);
			}
		}
		return formatter.INameFormatter_format(template, data);
	}
}
