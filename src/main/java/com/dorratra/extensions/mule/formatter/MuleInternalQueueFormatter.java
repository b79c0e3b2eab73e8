/*
 * Fills the {queuename} placeholder in a metric name with the queue name of the traced message
 * processor. The name is read by reflection on first use and cached on the invocation data under a
 * fixed key, so later formatting of the same invocation skips the lookup. Names without the
 * placeholder are returned unchanged.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

public class MuleInternalQueueFormatter implements INameFormatter {

	private static final String COM_WILY_FIELD_MULE_QUEUENAME = "com.dorratra.extensions.mule.queuename";
	private static final String GET_QUEUE_NAME = "getQueueName";
	private static final String ORG_MULE_PROCESSOR_SEDA_STAGE_INTERCEPTING_MESSAGE_PROCESSOR = "org.mule.processor.SedaStageInterceptingMessageProcessor";
	private static final String UNDEFINED = "undefined";
	private static final String QUEUENAME = "{queuename}";
	private Module module = new Module("MuleESB");
	private IAgent agent;

	public MuleInternalQueueFormatter(IAgent agent) {
		this.agent = agent;
	}

	public String INameFormatter_format(String name, InvocationData data) {
		if(name.contains(QUEUENAME)){
			String queueName = UNDEFINED;

			// A cached value short-circuits the reflective lookup below.
			Object queueNameObject = data.get(COM_WILY_FIELD_MULE_QUEUENAME);

			if (queueNameObject != null) {
				queueName = (String) queueNameObject;
			} else {
				Object messageProcessor = data.getInvocationObject();

				try {
					// getQueueName is resolved on the processor's own class only when that class
					// is exactly the SEDA stage processor, otherwise on its immediate superclass.
					if (messageProcessor.getClass().getName().equals(ORG_MULE_PROCESSOR_SEDA_STAGE_INTERCEPTING_MESSAGE_PROCESSOR)) {
						queueName = (String) ReflectionUtils.invokeMethodOnObject(messageProcessor.getClass(),messageProcessor, GET_QUEUE_NAME, new String[] {}, new Object[] {}, false, agent.IAgent_getModuleFeedback());
					} else {
						queueName = (String) ReflectionUtils.invokeMethodOnObject(messageProcessor.getClass().getSuperclass(),messageProcessor, GET_QUEUE_NAME, new String[] {}, new Object[] {}, false, agent.IAgent_getModuleFeedback());
					}
					
					queueName  = ReflectionUtils.formatToBeResourceSafe(queueName);
				} catch (Exception e) {
					// After a failure, queueName stays "undefined", or keeps the raw name if only
					// the resource-safe step failed.
					agent.IAgent_getModuleFeedback().error(module, "Error identifiying Queue Name " + e.getMessage());
					if(agent.IAgent_getModuleFeedback().isDebugEnabled(module))
						agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
				}
					// The value is cached even after a failure, so the lookup is not retried for
					// this invocation.
					data.put(COM_WILY_FIELD_MULE_QUEUENAME,queueName);
			}
			name = StringUtils.replace(name, QUEUENAME, queueName);
		}
		return name;
	}
}
