/*
 * Hands metric naming for asynchronous HTTP client calls to a MuleGrizzlyWSBackendAdapter created
 * once per formatter, passing the name and invocation data through unchanged.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

public class MuleHTTPAsyncClientFormatter implements INameFormatter {
	
	private MuleGrizzlyWSBackendAdapter muleGrizzlyWSBackendAdapter;

	public MuleHTTPAsyncClientFormatter(IAgent agent)
	{
		this.muleGrizzlyWSBackendAdapter = new MuleGrizzlyWSBackendAdapter(agent);
	}

	public String INameFormatter_format(String name, InvocationData data) {
		return muleGrizzlyWSBackendAdapter.formatMetric(name, data);
	}

}
