/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A transaction's correlation: its id, the parameters it received (in) and those it passes on (out). */
public class CrossProcessDataCache {

	private String correlationId;
	private final Map<String, String> paramsIn = new HashMap<String, String>();
	private final Map<String, String> paramsOut = new LinkedHashMap<String, String>();

	public void addParamOut(String key, String value) { paramsOut.put(key, value); }
	public void removeParamOut(String key) { paramsOut.remove(key); }
	public String getStringParamIn(String key) { return paramsIn.get(key); }
	public String getCorrelationID() { return correlationId; }

	public void clear() {
		correlationId = null;
		paramsIn.clear();
		paramsOut.clear();
	}

	void setCorrelationID(String id) { correlationId = id; }
	Map<String, String> getParamsIn() { return paramsIn; }
	Map<String, String> getParamsOut() { return paramsOut; }
}
