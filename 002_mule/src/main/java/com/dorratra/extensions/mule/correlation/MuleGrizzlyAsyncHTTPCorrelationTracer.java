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

/**
 * This class will inject the parameter(and its value) which was stored into Map object and link the parameters as caller  parametr;
 * 
 *
 */
public class MuleGrizzlyAsyncHTTPCorrelationTracer extends ASingleInstanceTracerFactoryHC{
	
	private Module module = new Module("MuleESB");
	
	protected static final String CALL_ID = "MuleCallId";

	public MuleGrizzlyAsyncHTTPCorrelationTracer(IAgent paramIAgent,AttributeListing paramAttributeListing, ProbeIdentification paramProbeIdentification,Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,paramObject);
	}
	
	/**
	 * 
	 * its called when trace will start and will inject the CallBackID to the Map Object
	 */
	@SuppressWarnings("unchecked")
	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		Object request = paramInvocationData.getInvocationParameterAsObject(0);
		if (request == null) {
			getModuleFeedback().error(module, "Request was null on Grizzly HTTP outbound correlation");
			return;
		}
		try {
			// Generate CallBackId/UniqueId
			String uniqueId = GUIDGenerator.getInstance().generateKey();
			// Add CallId
			getComponentTracer().addExtraParameter(CALL_ID, uniqueId);
			getComponentTracer().getCrossProcessDataCache().addParamOut(CALL_ID, uniqueId);
			//get correlation id
			String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
						
			Object headers = null;
			headers = ReflectionUtils.getFieldValueOfObject(request.getClass(),request, "headers");
			if (headers == null) {
				getModuleFeedback().error(module, "Grizzly HTTP outbound correlation - headers null");
			} else {
				Map<String, String> keyLookup =  (Map<String, String>) ReflectionUtils.getFieldValueOfObject(headers.getClass(),headers, "keyLookup");
				Map<String, List<String>> valueMap =  (Map<String, List<String>>) ReflectionUtils.getFieldValueOfObject(headers.getClass(),headers, "values");
								
				//Remove potential duplications
				removeExistingHeaders(keyLookup , valueMap);
					
				//Add Correlation ID
				keyLookup.put("CorID".toLowerCase(), "CorID");
				List<String> curValues = new ArrayList<String>();
				curValues.add(correlationId);
				valueMap.put("CorID", curValues);
					
				//Add all the parameters to the backend node
				addParams(valueMap);
			}
			
			// Remove CallId
			getComponentTracer().getCrossProcessDataCache().removeParamOut(CALL_ID);
		} catch (Exception ex) {
			getModuleFeedback().error(module, "Error injecting http header information: " + ex.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, ex.getMessage(), ex);
			}
		}
	}
	 public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
	 }
	
	 @SuppressWarnings("unchecked")
	 private void addParams(Map<String, List<String>> valueMap) {
		 Set<Map.Entry<String, List<String>>> entries;
		 try {
			 entries = (Set<Map.Entry<String, List<String>>>) ReflectionUtils.invokeMethodOnObject(valueMap, "entrySet",false, getModuleFeedback());
			 for (Map.Entry<String, List<String>> entry : entries) {
				if (entry.getKey().equals("CorID")) {
					getComponentTracer().addExtraParameter("Total-Correlation-Information", entry.getValue().toString());
				} else {
					getComponentTracer().addExtraParameter(entry.getKey(), entry.getValue().toString());
				}
			}
		 }catch (Exception ex) {
			getModuleFeedback().error(module, "Error listing map: " + ex.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, ex.getMessage(), ex);
			}
		}
		
	}

	 private void removeExistingHeaders(Map<String, String> keyLookup,Map<String, List<String>> valueMap) {
		 Object realKey;
		 try {
			 realKey = keyLookup.remove("CorID".toLowerCase());
			if(realKey != null){
				valueMap.remove(realKey.toString()); 
			}
		 }catch (Exception ex) {
				getModuleFeedback().error(module, "Error deleting header map field: " + ex.getMessage());
				if (getModuleFeedback().isDebugEnabled(module)) {
					getModuleFeedback().debug(module, ex.getMessage(), ex);
				}
		}
	}

	public void doOnEndTrace(int paramInt, IStackElement paramIStackElement, ITransactionElement paramITransactionElement) {	
	}

	 public void doOnStartTrace(int paramInt, IStackElement paramIStackElement, ITransactionElement paramITransactionElement) {
	 }
	 public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		 return ReentrancyLevel.kNone;
	 }
	 public boolean ITracerFactory_isShutoff() {
		 String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
			if (!"3".equals(muleVersion)) {
				return true;
			}
		 return false;
	 }
	 protected void doOnAbortedTransactionEndTrace(int paramInt, IStackElement paramIStackElement) {
	 }

}
