/*
 * Wraps MuleRequestHandlerReplacer so that any Exception raised during substitution is logged, and
 * the incoming name is returned unchanged instead of propagating to the caller.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

public class MuleRequestHandlerFormatter implements INameFormatter {
    private Module module = new Module("MuleESB");

    private IAgent agent;

    private MuleRequestHandlerReplacer requestHandlerReplacer;

    public MuleRequestHandlerFormatter(IAgent agent) {
        this.agent = agent;
        requestHandlerReplacer = new MuleRequestHandlerReplacer(agent);
    }

    /**
     * Main formatting method
     * we replace all occurrences of placeholders in that method
     */
    public String INameFormatter_format(String name, InvocationData data) {
        // Starts as the input, so the catch path returns the unformatted name.
        String result = name;

        try {
            result = requestHandlerReplacer.formatText(name, data);
        } catch (Exception t) {
            agent.IAgent_getModuleFeedback().error(module,
                    "An error occurred while formatting servlet metrics: " + t);
            agent.IAgent_getModuleFeedback().verbose(t);
        }

        return result;
    }

}
