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
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * <b>
 * Helper class for correlation on outbound http requests.<br/>
 * 1. The HttpTemplate that is passed in as first parameter gives the MuleEvent.<br/>
 * 2. The context passed in as second parameter gives the flow construct; if its name is "proxy",
 * the current correlation is set as the "CorID" flow variable on the MuleEvent.
 * </b>
 */
public class MuleThrottlingPhaseProcessingCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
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
  public MuleThrottlingPhaseProcessingCorrelationTracer(IAgent agent, AttributeListing parameters,
      ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int flags, IStackElement stackElement)
  {
  }

  @Override
  public void ITracer_finishTrace(int flags, InvocationData data)
  {
  }

  @Override
  public void ITracer_startTrace(int flags, InvocationData data)
  {
    //this is the HTTPTemplate, that has a method called getMuleEvent which returns the MuleEvent
    Object muleHttpTemplate = data.getInvocationParameterAsObject(0);
    //this context has a method called getFlowConstruct, used to extract the name of the flow construct
    // on which this is running
    Object muleContext = data.getInvocationParameterAsObject(1);
    
    try
    {
      //get the name of the flow construct that this resides in
      String flowName = null;
      // The event comes from the first argument and the flow construct from the second. Both are
      // read by reflection.
      Object muleEvent = ReflectionUtils.invokeMethodOnObject(muleHttpTemplate, "getMuleEvent", true, getModuleFeedback());
      
      // If the event is null, flowName stays null and no flow variable is set. A CorrelationId is
      // still built below.
      if (muleEvent != null)
      {
        Object flowConstruct = ReflectionUtils.invokeMethodOnObject(muleContext, "getFlowConstruct", true, getModuleFeedback());
        if (flowConstruct != null)
        {
          Object flow = ReflectionUtils.invokeMethodOnObject(flowConstruct, "getName", true, getModuleFeedback());
          if (flow != null)
          {
            // A flow name that is not a String throws ClassCastException, which the catch below
            // logs.
            flowName = (String)flow;
          }
        }
      }
      
      // A new CorrelationId is created on every call, whatever the flow name.
      String correlationInformation = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
      //stash the correlationStuff
      if(correlationInformation != null)
      {
         // The comparison ignores case, so "Proxy" and "PROXY" also match. Any other name, and a
         // null name, sets nothing.
         if("proxy".equalsIgnoreCase(flowName)) {
           // Set the correlation information into the flow variables as a String
           ReflectionUtils.invokeMethodOnObject(muleEvent, "setFlowVariable", new String[]{String.class.getName(), Object.class.getName()}, new Object[]{"CorID", correlationInformation}, true, getModuleFeedback());
         }
      }
    }
    catch (Exception e) {
      getAgent().IAgent_getModuleFeedback().error(module, "Error while injecting correlation information from Mule Event" + e.getMessage());
      if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module))
      {
        getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
      }
    }
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    // This is the only tracer here that uses kMethodName reentrancy; the others use kNone.
    return ReentrancyLevel.kMethodName;
  }

  @Override
  public boolean ITracerFactory_isShutoff()
  {
    return false;
  }

  @Override
  public void doOnStartTrace(int flags, IStackElement stackElement,
      ITransactionElement transactionElement)
  {
  }

  @Override
  public void doOnEndTrace(int flags, IStackElement stackElement,
      ITransactionElement transactionElement)
  {
  }

}
