/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.properties;

import java.util.HashMap;
import java.util.Map;

/** The tracer's parameters: 'name' is its metric-name template, 'nameformatter' the class that formats it. */
public class AttributeListing {

	private final Map<String, String> values = new HashMap<String, String>();

	public AttributeListing(String... keysAndValues) {
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			values.put(keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	public String get(String key) {
		return values.get(key);
	}
}
