/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

/** The traced class and method. */
public class ProbeIdentification {

	private final String className;
	private final String methodName;

	public ProbeIdentification(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public String getRuntimeSimpleClassName() {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	public String getProbeMethodName() {
		return methodName;
	}
}
