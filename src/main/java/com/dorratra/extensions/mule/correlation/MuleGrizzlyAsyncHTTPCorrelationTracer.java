package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.util.MuleUtils;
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
 * Injects the correlation header into outgoing Grizzly async HTTP requests.
 *
 * This class will inject the parameter(and its value) which was stored into Map object and link the parameters as caller  parametr;
 * 
 *
 */
public class MuleGrizzlyAsyncHTTPCorrelationTracer extends ASingleInstanceTracerFactoryHC {

	private Module module = new Module("MuleESB"); //$NON-NLS-1$
	protected static final String CALL_ID = "MuleCallId";
	
	public MuleGrizzlyAsyncHTTPCorrelationTracer(IAgent agent,
			AttributeListing initParams, ProbeIdentification probe,
			Object backend) {
		super(agent, initParams, probe, backend);
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
	}

	/**
	 * 
	 * its called when trace will start and will inject the CallBackID to the Map Object
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		Object request = data.getInvocationParameterAsObject(0);	
		//nothing to correlate without a request
		if(request == null){
			getModuleFeedback().error(module,"Request was null on Grizzly HTTP outbound correlation");
			return;
		}

			
			// MuleCallId is added to the outgoing cross-process parameters before the correlation
			// ID is built. It is removed again at the end of this block, once the headers are
			// written.
			try {

				//Generate the unique call/reply ID for thread hopping in the ESB
				String uniqueCallId = GUIDGenerator.getInstance().generateKey();
				// Add CallId
				getComponentTracer().addExtraParameter(CALL_ID, uniqueCallId);
				getComponentTracer().getCrossProcessDataCache().addParamOut(CALL_ID, uniqueCallId);

				//Build correlation ID
				String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
								
				// Grizzly headers are read reflectively from a field named "headers". In it,
				// keyLookup maps lower-cased names to the stored casing, and values maps that
				// casing to a list of values.
				Object headers = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "headers");
								
				// If there is no headers object, the request goes out without CorID, but the call
				// ID is still removed below.
				if(headers == null){
					getModuleFeedback().error(module,"Grizzly HTTP outbound correlation - headers null");
				} else {
				    // Both fields are cast to Map. A field of another type throws
				    // ClassCastException, which the catch below logs.
				    Map keyLookup = (Map) ReflectionUtils.getFieldValueOfObject(headers.getClass(), headers, "keyLookup");
				    Map valueMap = (Map) ReflectionUtils.getFieldValueOfObject(headers.getClass(), headers, "values");
				    
				    //Remove potential duplications
				    removeExistingHeaders(keyLookup, valueMap);
				    
				    //Add the keys back in with the correct correlation ID
				    // header lookup is keyed by the lower-cased name
				    keyLookup.put("CorID".toLowerCase(),"CorID");
									
					// The header value is a one-element list holding only the new correlation ID.
					// Any earlier CorID entry was removed just above, so exactly one value is
					// sent.
					List<String> curValues = new ArrayList<String>();
					curValues.add(correlationId);
					valueMap.put("CorID", curValues);			
					//Add all the parameters to the backend node
					addParams(valueMap);
				}
				
				//Remove the call ID from the outgoing parameters
				getComponentTracer().getCrossProcessDataCache().removeParamOut(CALL_ID);
				
			} catch (Exception e) {
				getModuleFeedback().error(module,"Error injecting http header information: " + e.getMessage()); //$NON-NLS-1$
				if (getModuleFeedback().isDebugEnabled(module)) {
					getModuleFeedback().debug(module, e.getMessage(), e);
				}
			}
	}

	/**
	 * Copies every header in valueMap to the component tracer as an extra parameter, with CorID
	 * renamed "Total-Correlation-Information". Values use the list's toString, so ["abc"] is
	 * stored as "[abc]". An error stops the loop but keeps the parameters already added.
	 */
	private void addParams(Map valueMap){
		
		try {
			Set<Map.Entry<String, List<String>>> entrySet = (Set<Map.Entry<String, List<String>>>) ReflectionUtils.invokeMethodOnObject(valueMap, "entrySet", false, getModuleFeedback());
			for(Map.Entry<String,List<String>> e : entrySet){
				if (e.getKey().equals("CorID"))
				{
					getComponentTracer().addExtraParameter("Total-Correlation-Information", e.getValue().toString());
				}
				else 
				{
					getComponentTracer().addExtraParameter(e.getKey(), e.getValue().toString());
				}
			}
		} catch (Exception e) {
			getModuleFeedback().error(module,"Error listing map: " + e.getMessage()); //$NON-NLS-1$
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}

	/**
	 * Drops any existing CorID from both maps, using its lower-cased lookup key. A header stored
	 * as "corid" or "CORID" is therefore replaced too. Errors are logged and swallowed, so the
	 * caller still adds the new header.
	 */
	private void removeExistingHeaders(Map keyLookup, Map valueMap) {
	    try {	    	
	    	//Remove the actual key (with the old correlation ID and correct casing
	    	Object realKey = keyLookup.remove("CorID".toLowerCase());
	    	// With no lookup entry there is nothing to remove, and values is left untouched.
	    	if (realKey!=null){
	    		valueMap.remove(realKey.toString());
	    	}
	    } catch(Exception e) {
			getModuleFeedback().error(module,"Error deleting header map field: " + e.getMessage()); //$NON-NLS-1$
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
	    }
    }
	
	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stackElement) {
	}

	public void doOnEndTrace(int index, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int index, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {				
		// This tracer is active only when MuleUtils.isIsMule3() returns true.
		return !MuleUtils.isIsMule3();
	}
	
}
