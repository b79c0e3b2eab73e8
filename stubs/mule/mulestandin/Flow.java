/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin;

import java.util.Arrays;
import java.util.List;

/** A flow construct: its name, message processors and work manager. */
public class Flow {

	private final String name;
	private final MuleContext muleContext;
	private final List<Object> messageProcessors;

	public Flow(String name, MuleContext muleContext, Object... messageProcessors) {
		this.name = name;
		this.muleContext = muleContext;
		this.messageProcessors = Arrays.asList(messageProcessors);
	}

	public String getName() { return name; }
	public MuleContext getMuleContext() { return muleContext; }
	public List<Object> getMessageProcessors() { return messageProcessors; }
	public WorkManager getWorkManager() { return muleContext.getWorkManager(); }
}
