/*
 * Fills the {flowName} and {receiver} placeholders of a metric name for a traced Mule message
 * receiver. The flow name comes from MuleFlowNameStore. When the store holds none, it is read by
 * reflection from the receiver's flow construct and then stored there. Before substitution it is
 * clamped and made resource-safe.
 */
package com.dorratra.extensions.mule.routing;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.extensions.mule.util.ReflectionUtilException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

public class MuleRoutingFormatter implements INameFormatter {
	private static final String FLOW_NAME = "{flowName}";
	private Module module = new Module("MuleESB");
	private IAgent agent;
	
	public MuleRoutingFormatter(IAgent agent) {
		this.agent = agent;
	}
	
	public String INameFormatter_format(String name, InvocationData data) {
		if(name.indexOf(FLOW_NAME) >= 0) {
			String flowName = MuleFlowNameStore.getFlowName();
			Object messageReceiver = data.getInvocationObject();
			
			try {
				if(flowName == null) {
					Object flowConstruct = MuleUtils.invoke(messageReceiver, "getFlowConstruct");
					flowName = (String)MuleUtils.invoke(flowConstruct, "getName");
					MuleFlowNameStore.storeFlowName(flowName);
				}
			}catch (ReflectionUtilException e) {
				agent.IAgent_getModuleFeedback().error(this.module, "Error resolving Flow Name: "+e.getMessage());
				if (agent.IAgent_getModuleFeedback().isDebugEnabled(this.module)) {
					agent.IAgent_getModuleFeedback().debug(this.module, e.getMessage(), e);
				}
			}
			flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName, data);
			
			flowName = ReflectionUtils.formatToBeResourceSafe(flowName);
			name = StringUtils.replace(name, FLOW_NAME, flowName);
		}
		if(name.indexOf("{receiver}") >= 0) {
			String receiverName = "Generic";
			String className = data.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
			// Takes the text before the first occurrence of MessageReceiver, so
			// HttpMessageReceiver gives Mule-Http; a class name without that suffix gives
			// Mule-Generic.
			if(className.endsWith("MessageReceiver")) {
				receiverName = className.substring(0, className.indexOf("MessageReceiver"));
			}
			name = StringUtils.replace(name, "{receiver}", "Mule-"+receiverName);
		}
		return name;
	}
}
