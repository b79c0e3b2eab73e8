/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

	void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map);
}
