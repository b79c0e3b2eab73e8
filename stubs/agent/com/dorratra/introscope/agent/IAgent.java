/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

	IndexedProperties IAgent_getIndexedProperties();

	ConfigurationManager IAgent_getConfigurationManager();

	IGuaranteedCounter IAgent_getGuaranteedCounter();

	Module IAgent_getModule();

	Object IAgent_getStringLocalizer();
}
