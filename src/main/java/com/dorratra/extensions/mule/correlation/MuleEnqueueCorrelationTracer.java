/*
 * Writes the agent's outgoing correlation id into a Mule event as the "CorID" flow variable when
 * the traced method starts. MuleAsyncPhaseProcessingCorrelationTracer later reads and removes that
 * same key. Only the start hook does work, and the tracer is never shut off. Failures are logged
 * under the MuleESB module instead of being thrown.
 */
package com.dorratra.extensions.mule.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleEnqueueCorrelationTracer extends ASingleInstanceTracerFactoryHC 
{
	private Module module = new Module("MuleESB");
	
	public MuleEnqueueCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{ 
		super(agent, parameters, probe, sampleTracedObject);
	}
	@Override
	public void doOnStartTrace(int componentTracerId,IStackElement currentStackElement, ITransactionElement currentTransaction) {}

	@Override
	public void doOnEndTrace(int componentTracerId,IStackElement currentStackElement, ITransactionElement currentTransaction) {}


	@Override
	public void ITracer_startTrace(int componentTracerId, InvocationData data) 
	{
		// The first invocation argument is taken as the Mule event and is not null-checked before
		// the reflective call.
		Object muleEvent = data.getInvocationParameterAsObject(0);
		String correlationId = null;
		try
		{
			// A new CorrelationId supplies the outgoing id in its header-stripped form. That
			// string is the value stored below.
			correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			// setFlowVariable is looked up by its (String, Object) signature, and the id string is
			// passed as the Object value under the key "CorID".
			ReflectionUtils.invokeMethodOnObject(muleEvent, "setFlowVariable", new String[]{String.class.getName(),Object.class.getName()}, new Object[]{"CorID",correlationId}, true, getModuleFeedback());

		} catch (Exception e)
		{
			// The error is logged with a stack trace only at debug level and is not rethrown, so
			// the traced call continues.
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, "Error injecting correlation information in Mule Event");
			if (feedback.isDebugEnabled(module)){
				feedback.debug(module, e.getMessage(),e);
			}
		}
	}

	@Override
	public void ITracer_finishTrace(int componentTracerId, InvocationData data) {}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int componentTracerId,IStackElement currentStackElement)
	{	
	}

	@Override
	public boolean ITracerFactory_isShutoff() 
	{
		// Always active; unlike the async-phase reader, this writer has no gateway switch.
		return false;
	}

}
