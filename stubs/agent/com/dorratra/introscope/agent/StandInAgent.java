/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;

import java.util.Properties;

/**
 * The agent a run plays: made from its settings; 'introscope.agent.debug' / 'introscope.agent.trace' turn on the
 * debug and trace messages. Its metrics are read back through IAgent_getDataAccumulatorFactory().
 */
public class StandInAgent implements IAgent {

	private final IndexedProperties properties;
	private final ConfigurationManager configurationManager;
	private final DataAccumulatorFactory accumulators = new DataAccumulatorFactory();
	private final IModuleFeedbackChannel feedback;
	private final Module module = new Module("Agent");

	public StandInAgent(Properties settings) {
		this.properties = new IndexedProperties(settings);
		this.configurationManager = new ConfigurationManager(settings);
		this.feedback = new IModuleFeedbackChannel(properties.getBooleanProperty("introscope.agent.debug", false),
				properties.getBooleanProperty("introscope.agent.trace", false));
	}

	/** An agent with the settings given as key, value, key, value... */
	public static StandInAgent withSettings(String... keysAndValues) {
		Properties settings = new Properties();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new StandInAgent(settings);
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return accumulators;
	}

	public IndexedProperties IAgent_getIndexedProperties() {
		return properties;
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	public IGuaranteedCounter IAgent_getGuaranteedCounter() {
		return new IGuaranteedCounter();
	}

	public Module IAgent_getModule() {
		return module;
	}

	public Object IAgent_getStringLocalizer() {
		return null;
	}

	/** The agent's part at a traced method's entry: each tracer of the probe that is not shut off starts, in order. */
	public static void start(InvocationData data, ITracer... tracers) {
		for (int i = 0; i < tracers.length; i++) {
			if (!tracers[i].ITracerFactory_isShutoff()) {
				tracers[i].ITracer_startTrace(i, data);
			}
		}
	}

	/** The agent's part at the method's exit: the result is set, then the tracers finish, innermost first. */
	public static void finish(InvocationData data, Object returnValue, Throwable thrown, ITracer... tracers) {
		data.setInvocationResult(returnValue, thrown);
		for (int i = tracers.length - 1; i >= 0; i--) {
			if (!tracers[i].ITracerFactory_isShutoff()) {
				tracers[i].ITracer_finishTrace(i, data);
			}
		}
	}

	/** A whole traced call that returned returnValue. */
	public static void call(InvocationData data, Object returnValue, ITracer... tracers) {
		start(data, tracers);
		finish(data, returnValue, null, tracers);
	}
}
