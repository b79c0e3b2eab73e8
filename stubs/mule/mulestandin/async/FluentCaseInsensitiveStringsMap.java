/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The async HTTP client's request headers: values by name, with a lookup from the lower-cased name to the name. */
public class FluentCaseInsensitiveStringsMap {

	private final Map<String, String> keyLookup = new LinkedHashMap<String, String>();
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public FluentCaseInsensitiveStringsMap add(String key, String value) {
		// A null key throws here, unlike the async HTTP client's map, which ignores it.
		String realKey = keyLookup.get(key.toLowerCase());
		if (realKey == null) {
			keyLookup.put(key.toLowerCase(), key);
			values.put(key, new ArrayList<String>());
			realKey = key;
		}
		values.get(realKey).add(value);
		return this;
	}

	public List<String> get(String key) {
		String realKey = keyLookup.get(key.toLowerCase());
		return realKey == null ? null : values.get(realKey);
	}
}
