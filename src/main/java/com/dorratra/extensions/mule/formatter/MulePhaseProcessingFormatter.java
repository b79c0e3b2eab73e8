/*
 * Fills the {flow} placeholder in phase-processing metric names. The flow name is taken from
 * MuleFlowNameStore when present. Otherwise it is derived from the second invocation argument, by
 * calling getFlowConstruct on it and extracting the flow from the construct, and then stored for
 * later calls. The result is made resource-safe and clamp-validated before substitution.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

public class MulePhaseProcessingFormatter implements INameFormatter {

    private static final String MESSAGE_PROCESSING = "Message Processing";

    private static final String FLOW = "{flow}";

    private Module module = new Module("MuleESB");
    private IAgent agent;

    public MulePhaseProcessingFormatter(IAgent agent) {
        this.agent = agent;
    }

    public String INameFormatter_format(String name, InvocationData data) {
        if (name.contains(FLOW)) {
            try {

                String flowName = MuleFlowNameStore.getFlowName();
                if (flowName == null) {
                    Object context = data.getInvocationParameterAsObject(1);
                    Object flowConstruct = MuleUtils.invoke(context,
                            "getFlowConstruct");
                    flowName = MuleUtils
                            .extractFlowFromConstruct(
                                    flowConstruct,
                                    agent.IAgent_getModuleFeedback());
                    // Stored before the fallback is applied, so the store receives the extracted
                    // value, possibly null, and never the "Message Processing" label.
                    MuleFlowNameStore.storeFlowName(flowName);
                    if(flowName == null)
                    	flowName = MESSAGE_PROCESSING;
                }

                // Sanitising happens here on every call, including for names read from the store.
                flowName = ReflectionUtils.formatToBeResourceSafe(flowName);

                flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);
                name = StringUtils.replace(name, FLOW, flowName);
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(
                        "Error analyzing flow name for Phase Metrics "
                                + e.getMessage());
                if (agent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
                    agent.IAgent_getModuleFeedback().debug(module,
                            e.getMessage(), e);
                }
            }
        }
        return name;
    }
}
