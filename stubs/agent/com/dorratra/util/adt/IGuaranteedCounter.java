/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

public class IGuaranteedCounter {

	private final AtomicInteger count = new AtomicInteger();

	public int next() {
		return count.incrementAndGet();
	}

	public int prev() {
		return count.decrementAndGet();
	}
}
