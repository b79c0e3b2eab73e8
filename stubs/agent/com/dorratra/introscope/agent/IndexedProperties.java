/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent;

import java.util.Properties;

/** The agent's settings. */
public class IndexedProperties {

	private final Properties settings;

	public IndexedProperties(Properties settings) {
		this.settings = settings;
	}

	public String getProperty(String key) {
		return settings.getProperty(key);
	}

	public void setProperty(String key, String value) {
		settings.setProperty(key, value);
	}

	public int getIntProperty(String key, int defaultValue) {
		String value = settings.getProperty(key);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = settings.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
