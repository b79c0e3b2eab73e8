/*
 * Restores correlation for a message taken from a Mule internal queue when the traced method
 * starts. MuleInternalQueueTracker.loadAndStoreQueueInformation turns the invocation data into a
 * MuleQueueInformation, and its correlation message is passed to CorrelationId. A "User ID" found
 * in the incoming cross-process cache is then recorded as a root parameter and added to the
 * outgoing parameters. Without queue information, nothing changes.
 */
package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.queue.MuleInternalQueueTracker;
import com.dorratra.extensions.mule.queue.MuleQueueInformation;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MuleQueueProcessingCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
	private Module module = new Module("MuleESB");

	public MuleQueueProcessingCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{ 
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int componentTracerId, InvocationData data) {}
	
	@Override
	public void ITracer_startTrace(int componentTracerId, InvocationData data) 
	{
		// Called before the try, so an exception thrown here is not logged by the catch below and
		// propagates to the caller.
		MuleQueueInformation queueInformation = MuleInternalQueueTracker.loadAndStoreQueueInformation(data);		
		
		try
		{
			if (queueInformation != null)
			{
				// getCorrelationMessage is passed on as is; a null value is not filtered here.
				new CorrelationId(queueInformation.getCorrelationMessage(),true);
				// This is the same User ID hand-off as the HTTP inbound tracer: read from the
				// incoming parameters, then recorded on the root and added to the outgoing ones.
				String userId = getComponentTracer().getCrossProcessDataCache().getStringParamIn("User ID");
				if (userId != null)
				{
					getComponentTracer().addRootParameter("User ID", userId);
					getComponentTracer().getCrossProcessDataCache().addParamOut("User ID", userId);
				}
			}			
		}
		catch (Exception e)
		{
			// Exceptions thrown after the queue lookup are logged with their message and not
			// rethrown.
			IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
			feedback.error(module, "Error fetching correlation information " +  e.getMessage());
			if (feedback.isDebugEnabled(module))
			{
				feedback.debug(module, e.getMessage(),e);
			}
		}
	}


	@Override
	public void doOnEndTrace(int componentTracerId,IStackElement currentStackElement,ITransactionElement currentTransaction) {}

	@Override
	public void doOnStartTrace(int componentTracerId,IStackElement currentStackElement, ITransactionElement currentTransaction)	{}
	
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int componentTracerId,IStackElement currentStackElement){}

	@Override
	public boolean ITracerFactory_isShutoff() 
	{
		return false;
	}

}
