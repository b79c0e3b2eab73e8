/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util.feedback;

/** Writes each message with its level and module to standard error; debug and trace only when a setting turns them on. */
public class IModuleFeedbackChannel {

	private final boolean debug;
	private final boolean trace;

	public IModuleFeedbackChannel(boolean debug, boolean trace) {
		this.debug = debug || trace;
		this.trace = trace;
	}

	private void write(String level, Module module, String message, Throwable t) {
		System.err.println("[" + level + "] [" + (module == null ? "Agent" : module) + "] " + message);
		if (t != null && debug) {
			t.printStackTrace();
		}
	}

	public boolean isDebugEnabled() { return debug; }
	public boolean isDebugEnabled(Module module) { return debug; }
	public boolean isTraceEnabled(Module module) { return trace; }

	public void error(String message) { write("ERROR", null, message, null); }
	public void error(Module module, String message) { write("ERROR", module, message, null); }
	public void warn(Module module, String message) { write("WARN", module, message, null); }
	public void info(Module module, String message) { write("INFO", module, message, null); }

	public void debug(Throwable t) { if (debug) write("DEBUG", null, String.valueOf(t), t); }
	public void debug(Module module, String message) { if (debug) write("DEBUG", module, message, null); }
	public void debug(Module module, String message, Throwable t) { if (debug) write("DEBUG", module, message, t); }
	public void trace(Module module, String message) { if (trace) write("TRACE", module, message, null); }
	public void verbose(Throwable t) { if (debug) write("VERBOSE", null, String.valueOf(t), t); }
}
