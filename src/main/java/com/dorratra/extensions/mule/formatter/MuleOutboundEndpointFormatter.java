/*
 * Fills {protocol} and {uri} in outbound endpoint metric names by reflectively calling getProtocol
 * and getAddress on the invoked endpoint object. Each value is made resource-safe before
 * substitution. Either placeholder falls back to "undefined" when the call returns null or throws,
 * and any failure is logged to the MuleESB module feedback.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

public class MuleOutboundEndpointFormatter implements INameFormatter {

    private static final String URI = "{uri}";
    private static final String PROTOCOL = "{protocol}";

    private Module module = new Module("MuleESB");

    private IAgent agent;

    public MuleOutboundEndpointFormatter(IAgent agent) {
        this.agent = agent;
    }

    public String INameFormatter_format(String name, InvocationData data) {

        //--------------
        // PROTOCOL
        //--------------
        if (name.contains(PROTOCOL)) {
            // Kept when the reflective call returns null or throws. A non-String result fails the
            // cast before assignment, so "undefined" is used in that case too.
            String protocol = "undefined";

            Object endpoint = data.getInvocationObject();

            try {
                Object protocolObject = ReflectionUtils.invokeMethodOnObject(
                        endpoint, "getProtocol", true,
                        agent.IAgent_getModuleFeedback());
                if (protocolObject != null) {
                    protocol = (String) protocolObject;
                    protocol = MuleUtils.formatToBeResourceSafe(protocol);
                }
            } catch (Exception e) {

                agent.IAgent_getModuleFeedback().error(module,
                        "Error formatting outbound protocol " + e.getMessage());
                if (agent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
                    agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
                }
            }
            // This block only runs when the placeholder is present, so a name without {protocol}
            // triggers no reflective call.
            name = StringUtils.replace(name, PROTOCOL, protocol);
        }
        //--------------
        // URI
        //--------------
        if (name.contains(URI)) {
            // Follows the same scheme as the protocol block, reading the endpoint address instead,
            // with the same "undefined" fallback and logging.
            String uri = "undefined";

            Object endpoint = data.getInvocationObject();

            Object uriObject;
            try {
                uriObject = ReflectionUtils.invokeMethodOnObject(endpoint,
                        "getAddress", true,
                        agent.IAgent_getModuleFeedback());
                if (uriObject != null) {
                    uri = (String) uriObject;
                    uri = MuleUtils.formatToBeResourceSafe(uri);
                }
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(module,
                        "Error formatting outbound protocol " + e.getMessage());
                if (agent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
                    agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
                }
            }
            name = StringUtils.replace(name, URI, uri);
        }
        return name;
    }

}
