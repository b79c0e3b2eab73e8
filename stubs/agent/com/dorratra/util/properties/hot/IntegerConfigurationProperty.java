/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public abstract class IntegerConfigurationProperty extends ConfigurationProperty {

	public IntegerConfigurationProperty(String key, Integer defaultValue, IModuleFeedbackChannel feedback, Module module, Object localizer) {
		super(key, defaultValue);
	}

	public IntegerConfigurationProperty(String key, Integer defaultValue, String description, String group, boolean hot, boolean visible,
			IModuleFeedbackChannel feedback, Module module, Object localizer) {
		super(key, defaultValue);
	}

	protected Object parse(String text) {
		return Integer.valueOf(text.trim());
	}
}
