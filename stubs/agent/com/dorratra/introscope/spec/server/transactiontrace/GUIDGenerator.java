/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.UUID;

public class GUIDGenerator {

	private static final GUIDGenerator INSTANCE = new GUIDGenerator();

	public static GUIDGenerator getInstance() {
		return INSTANCE;
	}

	public String generateKey() {
		return UUID.randomUUID().toString();
	}
}
