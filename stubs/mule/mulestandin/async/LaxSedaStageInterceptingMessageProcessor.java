/* Stand-in for a Mule 3 runtime object that the tracers reach by reflection (no Mule runtime can run here): see stubs/README.md. */
package mulestandin.async;

/** The lax variant of the queued stage, as Mule's SEDA services use it. */
public class LaxSedaStageInterceptingMessageProcessor extends SedaStageInterceptingMessageProcessor {

	public LaxSedaStageInterceptingMessageProcessor(String queueName) {
		super(queueName);
	}
}
