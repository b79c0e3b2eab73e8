/*
 * Stamps the agent's outgoing correlation id onto a Mule message as the outbound property "CorID"
 * when the traced method starts. The event comes from the first argument, the message from its
 * getMessage, and the id from a new CorrelationId in header-stripped form. This class extends the
 * plain single-instance factory, so it has none of the doOn hooks the other tracers implement. It
 * logs through getModuleFeedback() rather than the agent's channel.
 */
package com.dorratra.extensions.mule.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleOutboundEndpointCorrelationTracer extends ASingleInstanceTracerFactory
{
	private Module module = new Module("MuleESB");

	public MuleOutboundEndpointCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{ 
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int componentTracerId, InvocationData data) {}

	@Override
	public void ITracer_startTrace(int componentTracerId, InvocationData data) 
	{
		try
		{
			Object muleEvent = data.getInvocationParameterAsObject(0);
			// A null event skips injection; the message returned by getMessage is not checked
			// before use.
			if (muleEvent != null)
			{
				Object muleMessage = ReflectionUtils.invokeMethodOnObject(muleEvent, "getMessage",true,getModuleFeedback());
				// The property name "CorID" is the same name that the HTTP inbound and response
				// tracers look up as a header.
				String correlationInformation = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				ReflectionUtils.invokeMethodOnObject(muleMessage, "setOutboundProperty", new String[]{String.class.getName(),Object.class.getName()}, new Object[]{"CorID",correlationInformation}, true, getModuleFeedback());
			}
		} catch (Exception e)
		{
			// Logged and swallowed, so the outbound call proceeds even without a correlation
			// property.
			getModuleFeedback().error(module, "Error injecting outbound correlation information into Mule Message: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module))
			{
				getModuleFeedback().debug(module, e.getMessage(),e);
			}
		}		
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() 
	{
		return false;
	}

}
