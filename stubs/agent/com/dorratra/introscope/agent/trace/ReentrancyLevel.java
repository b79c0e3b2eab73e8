/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

public enum ReentrancyLevel {
	kNone, kInstance, kMethodName
}
