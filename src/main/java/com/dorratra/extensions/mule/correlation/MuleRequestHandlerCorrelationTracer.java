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

/**
 * <b>
 * Helper class for correlation agent based correlation for http/https inbound requests.<br/>
 * The first invocation parameter is the request context, whose request has a method (getHeaderValue) to get the
 * correlation Id. Use the correlation Id that is retrieved from the header ("CorID" or "corid") to set a new
 * correlation. If no correlation is present in the Header, create a new one.
 * </b>
 */
public class MuleRequestHandlerCorrelationTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Module field
     */
    private Module module = new Module("MuleESB");

    /**
     * Root parameter name for the inbound cross process caller id
     */
    private static final String CALLER_ID = "MuleCallerId";
    
    /**
     * Constructor
     * 
     * @param agent
     * @param parameters
     * @param probe
     * @param sampleTracedObject
     */
    public MuleRequestHandlerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
        
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
      
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
       
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        //this is the request context, that has a method called getRequest which returns the request
        final Object requestContext = data.getInvocationParameterAsObject(0);
        
        // Stays null when the header is absent or any reflective step fails, and the code below
        // then starts a new correlation.
        String correlationid = null;
        try {
            // getRequest and getHeaderValue are reached by reflection on the request context. Any
            // exception is logged and treated as "no header".
            Object request = ReflectionUtils.invokeMethodOnObject(requestContext, "getRequest", true, getModuleFeedback());
            Object correlationHeader = ReflectionUtils.invokeMethodOnObject(request, "getHeaderValue", new String[] {String.class.getName()},
                            new String[] {"CorID"}, true, getModuleFeedback());
            if (correlationHeader != null){
                // A header value that is not a String throws ClassCastException here, which is
                // logged and ends up as no correlation.
                correlationid = (String) correlationHeader;
            }else{
                
                // The lower-case name is tried only when the "CorID" lookup returns null.
                correlationHeader = ReflectionUtils.invokeMethodOnObject(request, "getHeaderValue", new String[] {String.class.getName()},
                        new String[] {"corid"}, true, getModuleFeedback());
                if (correlationHeader != null) {
                    correlationid = (String) correlationHeader;
                }
            }
        } catch (Exception e) {
            IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
            feedback.error(module, "Error on http inbound correlation: " + e.getMessage());
            if (feedback.isDebugEnabled(module)) {
                feedback.debug(module, e.getMessage(), e);
            }
        }
            // This block is outside the try, so exceptions from CorrelationId or the cross-process
            // cache are not caught here.
            if (correlationid != null) {    
                //you just got a correlationid, create a new correlation with this root thread
                new CorrelationId(correlationid, true);
                //get the cross process call id from the cross process
                String callerId = getComponentTracer().getCrossProcessDataCache().getStringParamIn("MuleCallId");
                if (callerId != null) {
                    getComponentTracer().addRootParameter(CALLER_ID, callerId);
                }

                // User ID is kept as a root parameter and passed on to the next hop.
                String userId = getComponentTracer().getCrossProcessDataCache().getStringParamIn("User ID");
                if (userId != null) {
                    getComponentTracer().addRootParameter("User ID", userId);
                    getComponentTracer().getCrossProcessDataCache().addParamOut("User ID", userId);
                }
            }else{
                //no correlationid was detected, so start a new correlation
                new CorrelationId();
            }
    }
    

    
    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
