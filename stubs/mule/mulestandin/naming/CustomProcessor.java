/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.naming;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

/** An application's own message processor: a real Mule MessageProcessor of none of the known processor types. */
public class CustomProcessor implements MessageProcessor {

	public MuleEvent process(MuleEvent event) {
		return event;
	}
}
