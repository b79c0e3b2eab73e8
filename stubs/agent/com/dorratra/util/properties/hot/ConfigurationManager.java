/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.properties.hot;

import java.util.Properties;

/** Applies each property at once: its setting's value when there is one, else its default. */
public class ConfigurationManager {

	private final Properties settings;

	public ConfigurationManager(Properties settings) {
		this.settings = settings;
	}

	public void add(ConfigurationProperty property) {
		String text = settings.getProperty(property.getKey());
		property.set(text == null ? property.getDefaultValue() : property.parse(text));
	}

	public void add(ConfigurationProperty property, boolean hot) {
		add(property);
	}
}
