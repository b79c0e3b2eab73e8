/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.feedback;

public class Module {

	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
