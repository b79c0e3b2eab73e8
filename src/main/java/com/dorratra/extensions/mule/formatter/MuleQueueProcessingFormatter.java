/*
 * Fills the {TemplateProcessing} placeholder for queue-processing metrics.
 * MuleInternalQueueTracker looks up and stores queue information for the invocation. When it finds
 * a queue, the whole metric name is replaced by the internal-queue path plus the queue name;
 * otherwise the placeholder becomes "Flow Processing".
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.extensions.mule.queue.MuleInternalQueueTracker;
import com.dorratra.extensions.mule.queue.MuleQueueInformation;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

public class MuleQueueProcessingFormatter implements INameFormatter {

    /**
     * The queue name is appended right after the trailing separator, so a queue named jobs gives
     * "Frontends|Apps|Mule-Internal-Queue|URLs|jobs".
     */
    private static final String FRONTENDS_APPS_MULE_INTERNAL_QUEUE_URLS = "Frontends|Apps|Mule-Internal-Queue|URLs|";
    private static final String FLOW_PROCESSING = "Flow Processing";
    private static final String TEMPLATE_PROCESSING = "{TemplateProcessing}";
    private IAgent agent;

    public MuleQueueProcessingFormatter(IAgent agent) {
        this.agent = agent;
    }

    public String INameFormatter_format(String name, InvocationData data) {

        if (name.contains(TEMPLATE_PROCESSING)) {
            String templateString = FLOW_PROCESSING;
            // Only called when the placeholder exists, so the tracker is not consulted for other
            // names.
            MuleQueueInformation queueInformation = MuleInternalQueueTracker
                    .loadAndStoreQueueInformation(data);
            if (queueInformation != null) {
                // A known queue replaces the whole metric name
                return FRONTENDS_APPS_MULE_INTERNAL_QUEUE_URLS
                        + queueInformation.getQueueName();
            } else {
                name = StringUtils.replace(name, TEMPLATE_PROCESSING,
                        templateString);
            }

        }
        return name;
    }
}
