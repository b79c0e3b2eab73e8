/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

	public BooleanConfigurationProperty(String key, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module, Object localizer) {
		super(key, defaultValue);
	}

	protected Object parse(String text) {
		return Boolean.valueOf(text.trim());
	}
}
