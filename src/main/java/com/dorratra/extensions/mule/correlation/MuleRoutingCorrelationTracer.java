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

/**
 * <b>
 * Helper class for correlation agent based correlation.<br/>
 * The first invocation parameter is the Mule Message which has a method (getInboundProperty) to get the correlation Id.
 * Use the correlation Id that is retrieved from the Mule Message to set a new correlation.
 * If no correlation is present on the Message, do nothing.
 * </b>
 */
public class MuleRoutingCorrelationTracer extends ASingleInstanceTracerFactory {

    /**
     * Instance of the reentrancy level
     */
    private ReentrancyLevel reentrancyLevel;

    /**
     * Module field
     */
    private Module module = new Module("MuleESB");
    
    /**
     * Constructor
     * 
     * @param agent
     * @param parameters
     * @param probe
     * @param sampleTracedObject
     */
    public MuleRoutingCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Computed once at construction and returned unchanged by
        // ITracerFactory_getReentrancyLevel.
        reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    /**
     * Nothing to undo on finish, since the correlation is set at start.
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        try {
            Object muleMessage = data.getInvocationParameterAsObject(0);
            // A null first parameter is skipped silently, with nothing logged.
            if (muleMessage != null ) {
                //read the correlation id from the inbound property of the Mule Message
                String correlationId = (String) ReflectionUtils.invokeMethodOnObject(muleMessage, "getInboundProperty", new String[]{String.class.getName()}, new Object[] {"CorID"}, true, getModuleFeedback());
                // A missing "CorID" property leaves the correlation untouched. A non-String value
                // throws ClassCastException, which the catch below logs.
                if (correlationId != null) {
                    //this establishes the correlation
                    new CorrelationId(correlationId);
                }
            }
        } catch (Exception e) {
            // Any failure is caught and logged, so it never leaves startTrace into the traced
            // call.
            getModuleFeedback().error(module, "Error reading inbound correlation information from Mule Message: " + e.getMessage());
            // The error entry carries only the message; the stack trace is logged only at debug
            // level.
            if (getModuleFeedback().isDebugEnabled(module)) {
                getModuleFeedback().debug(module, e.getMessage(), e);
            }
        }
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.reentrancyLevel;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // This tracer never reports itself shut off.
        return false;
    }

}
