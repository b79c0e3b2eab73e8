/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.properties.hot;

public abstract class ConfigurationProperty {

	private final String key;
	private final Object defaultValue;

	protected ConfigurationProperty(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/** The setting's text as this property's type. */
	protected abstract Object parse(String text);

	public abstract void set(Object newValue);
}
