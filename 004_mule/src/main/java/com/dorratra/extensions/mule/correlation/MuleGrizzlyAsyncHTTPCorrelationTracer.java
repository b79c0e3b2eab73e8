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
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MuleGrizzlyAsyncHTTPCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
	protected static final String CALL_ID = "MuleCallId";
	
	private Module module = new Module("MuleESB");
	
	public MuleGrizzlyAsyncHTTPCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{ 
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	protected void doOnAbortedTransactionEndTrace(int componentTracerId,IStackElement currentStackElement){}

	@Override
	public void ITracer_finishTrace(int componentTracerId, InvocationData id){}

	@Override
	public void ITracer_startTrace(int componentTracerId, InvocationData id) 
	{
		Object request = id.getInvocationParameterAsObject(0);
		if (request == null)
		{
			getModuleFeedback().error(module, "Request was null on Grizzly HTTP outbound correlation");
			return;
		}
		
		try
		{	
			String uniqueId = GUIDGenerator.getInstance().generateKey();
			getComponentTracer().addExtraParameter(CALL_ID,  uniqueId);
			getComponentTracer().getCrossProcessDataCache().addParamOut(CALL_ID, uniqueId);
			
			CorrelationId corrInfo = new CorrelationId();
			String correlationId = corrInfo.getOutgoingCorrelationIdStrippedForHeader();
			Object headers = null;
			headers = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "headers");

			if (headers == null)
			{
				getModuleFeedback().error(module, "Grizzly HTTP outbound correlation - headers null");
			}
			else
			{
				Map keyLookup = (Map)ReflectionUtils.getFieldValueOfObject(headers.getClass(), headers, "keyLookup");
				Map valueMap = (Map)ReflectionUtils.getFieldValueOfObject(headers.getClass(), headers, "values");

				removeExistingHeaders(keyLookup,valueMap);

				// header lookup is keyed by the lower-cased name
				keyLookup.put("CorID".toLowerCase(), "CorID");
				List curValues = new ArrayList<String>();
				curValues.add(correlationId);
				valueMap.put("CorID", curValues);

				addParams(valueMap);
			}
			getComponentTracer().getCrossProcessDataCache().removeParamOut(CALL_ID);
		}
		
		catch (Exception e)
		{
			getModuleFeedback().error(module, "Error injecting http header information: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module))
			{
				getModuleFeedback().debug(module, e.getMessage(),e);
			}
		}
	}
	
	private void addParams(Map valueMap)
	{
		try
		{
			Set<Map.Entry<String, List<String>>> entries = (Set<Map.Entry<String, List<String>>>)ReflectionUtils.invokeMethodOnObject(valueMap, "entrySet", false, getModuleFeedback());
			for (Map.Entry<String,List<String>> entry : entries)
			{
				if (entry.getKey().equals("CorID"))
				{
					getComponentTracer().addExtraParameter("Total-Correlation-Information", entry.getValue().toString());

				}
				else
				{
					getComponentTracer().addExtraParameter(entry.getKey(), entry.getValue().toString());
				}
			}
		}
		catch (Exception e)
		{
			getModuleFeedback().error(module, "Error listing map: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module))
			{
				getModuleFeedback().debug(module, e.getMessage(),e);
			}
		}
	}

	private void removeExistingHeaders(Map keyLookup,Map valueMap)
	{
		try
		{
			Object realKey = keyLookup.remove("CorID".toLowerCase());
			if (realKey != null)
			{
				valueMap.remove(realKey.toString());
			}
		} 
		catch (Exception e)
		{
			getModuleFeedback().error(module, "Error deleting header map field: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module))
			{
				getModuleFeedback().debug(module, e.getMessage(),e);
			}
		}
	}

	@Override
	public void doOnEndTrace(int componentTracerId,IStackElement currentStackElement,ITransactionElement currentTransaction) {}

	@Override
	public void doOnStartTrace(int componentTracerId,IStackElement currentStackElement,ITransactionElement currentTransaction) {}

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
