/*
 * Builds a metric name for a CXF server call by filling the {namespace} and {operationname}
 * placeholders from inbound properties of the message carried by the traced call's first argument.
 * The namespace comes from "http.request.path" and the operation from "soapaction", each made
 * resource-safe before substitution.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

public class MuleCXFServerProcessorFormatter implements INameFormatter
{

  private static final String OPERATIONNAME = "{operationname}";
  private static final String NAMESPACE = "{namespace}";
  private Module module = new Module("MuleESB");
  private IAgent agent;

	
	public MuleCXFServerProcessorFormatter(IAgent agent){
		this.agent = agent;
	}

	@SuppressWarnings("deprecation")
	public String INameFormatter_format(String name, InvocationData data)
	{
		Object muleEvent = data.getInvocationParameterAsObject(0);
		try{
		  // The message is fetched once and reused for both placeholders, even when the name
		  // contains neither of them.
		  Object muleMessage = ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessage", true, agent.IAgent_getModuleFeedback());
		if(name.contains(NAMESPACE)){
			String namespace = (String)ReflectionUtils.invokeMethodOnObject(muleMessage, "getInboundProperty", new String[] { String.class.getName() }, new String[] { "http.request.path" }, true, agent.IAgent_getModuleFeedback());
			namespace = ReflectionUtils.formatToBeResourceSafe(namespace);
			name = StringUtils.replace(name, NAMESPACE, namespace);
		}
		if(name.contains(OPERATIONNAME)){
			String operation = (String)ReflectionUtils.invokeMethodOnObject(muleMessage, "getInboundProperty", new String[] { String.class.getName() }, new String[] { "soapaction" }, true, agent.IAgent_getModuleFeedback());
			// A missing SOAP action, or one that is just two double quotes, becomes "default", so
			// a name "{operationname}" with soapaction "\"\"" yields "default".
			if(operation == null || "\"\"".equals(operation)) 
			{
				operation = "default";
			} 
			operation = ReflectionUtils.formatToBeResourceSafe(operation);
			name = StringUtils.replace(name, OPERATIONNAME, operation);
		}

		}catch (Exception  e) {
	        // Any failure, including a ClassCastException from a non-String property, is logged
	        // here, and the stack trace is added only when debug is enabled for the module.
	        agent.IAgent_getModuleFeedback().error(module,"Error formatting CXF request " + e.getMessage());
	        if(agent.IAgent_getModuleFeedback().isDebugEnabled(module))
	          agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
	      }

		// Placeholders replaced before a failure stay replaced, and later ones remain in the name
		// as written.
		return name;
	}
}
