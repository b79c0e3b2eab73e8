/*
 * Reads a correlation id that an earlier hop stored in a Mule event's flow variables, and hands it
 * to the agent when the traced method starts. The traced method's first argument is asked by
 * reflection for its Mule event. The event's "CorID" flow variable is then read, passed to
 * CorrelationId, and removed from the event. MuleEnqueueCorrelationTracer writes the same "CorID"
 * key. The tracer is shut off unless MuleUtilityService.enableMuleAPIGateway() returns true, and
 * exceptions are logged rather than thrown.
 */
package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This is used for identify call back id injected some where in method parameters
 * 
 * 
 */
public class MuleAsyncPhaseProcessingCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
	/**
	 * Feedback module under which this tracer's errors and debug details are logged.
	 */
	private Module module = new Module("MuleESB");

	public MuleAsyncPhaseProcessingCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{ 
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	protected void doOnAbortedTransactionEndTrace(int componentTracerId, IStackElement currentStackElement)
	{
	}

	/**
	 * 
	 * its called when trace will start
	 */
	public void ITracer_startTrace(int componentTracerId, InvocationData data)
	{
		//get HttpTemplate using parameter
		Object muleHttpTemplate = data.getInvocationParameterAsObject(0);
		try
		{			
			//get mule event from httptemplate
			Object muleEvent = ReflectionUtils.invokeMethodOnObject(muleHttpTemplate, "getMuleEvent",true,getModuleFeedback());
			// Without an event there is nothing to read, so the hook does nothing further.
			if (muleEvent != null)
			{
				//get Correlations info
				Object correlationInformation = ReflectionUtils.invokeMethodOnObject(muleEvent, "getFlowVariable", new String[]{String.class.getName()}, new Object[]{"CorID"}, true, getModuleFeedback());
				// A value that is not a String makes the cast below throw ClassCastException. The
				// catch logs it, and because the removal comes after the cast, the variable then
				// stays on the event.
				if (correlationInformation != null)
				{
					// Picks up the correlation id carried in the flow variable, then removes the variable
					new CorrelationId((String)correlationInformation,true);
					// Remove the value from mule flow property scope so as to avoid any conflicts
					ReflectionUtils.invokeMethodOnObject(muleEvent, "removeFlowVariable", new String[]{String.class.getName()}, new Object[]{"CorID"}, true, getModuleFeedback());
				}
				
			}
		} catch (Exception e)
		{
			// Exceptions are logged and swallowed, so a correlation problem does not reach the
			// traced Mule call; the stack trace is written only at debug level.
			getAgent().IAgent_getModuleFeedback().error(module, "Error while retreiving correlation information from Mule Event"+ e.getMessage());
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module))
			{
				getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(),e);
			}
		}
	}

	
	public void ITracer_finishTrace(int componentTracerId, InvocationData data) 
	{
		
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() 
	{
		// Inverts the gateway switch. For example, if enableMuleAPIGateway() returns false, this
		// returns true and the tracer is shut off.
		return !MuleUtilityService.enableMuleAPIGateway();
	}

	@Override
	public void doOnStartTrace(int componentTracerId, IStackElement currentStackElement,
			ITransactionElement currentTransaction)	{}

	@Override
	public void doOnEndTrace(int componentTracerId, IStackElement currentStackElement,
			ITransactionElement currentTransaction)	{}
	
}
