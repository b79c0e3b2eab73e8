/*
 * Records per-phase metrics for each traced call. ITracer_startTrace stores the wall-clock start
 * time, and ITracer_finishTrace reads the elapsed time from the same InvocationData. At finish it
 * builds a prefix from the parameterized name and uses the traced object's runtime simple class
 * name as the phase. It records the elapsed time into an average accumulator and one incident into
 * an interval counter. For the EndProcessPhase phase it also resolves a flow name, from a shared
 * store or by reflection, then decrements that flow's active-instance counter and counts one
 * processed flow.
 */
package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class MulePhaseProcessingTracer extends ASingleInstanceTracerFactoryHC
{

  /**
   * Feedback module under which this tracer's errors and debug output are logged.
   */
  private Module module = new Module("MuleESB");

  public MulePhaseProcessingTracer(IAgent agent, AttributeListing parameters,
      ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);

  }

  @Override
  public void ITracer_finishTrace(int flags, InvocationData data)
  {
    // Format the generated name
    String metricName = formatParameterizedName(data);
    // Obtain the Phase
    String phase = data.getProbeInformation().getProbeIdentification()
        .getRuntimeSimpleClassName();

    // For a parameterized name N and phase P the metric becomes N|Phases:Average P Processing Time
    // (ms).
    StringBuilder phaseMetricBuffer = new StringBuilder(metricName);
    phaseMetricBuffer.append("|Phases:Average ").append(phase)
        .append(" Processing Time (ms)");

    // Record processing time for this Flow
    getAgent().IAgent_getDataAccumulatorFactory()
        .safeGetLongAverageDataAccumulator(phaseMetricBuffer.toString())
        .ILongAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTime());

    // Same prefix, giving N|Phases:P Requests Per Interval; one incident per call turns into a
    // request rate per interval.
    StringBuilder phaseResponsesMetricBuffer = new StringBuilder(metricName);
    phaseResponsesMetricBuffer.append("|Phases:").append(phase)
        .append(" Requests Per Interval");

    // Record an incident, this will calculate request per interval for this Flow
    getAgent().IAgent_getDataAccumulatorFactory()
        .safeGetLongIntervalCounterDataAccumulator(phaseResponsesMetricBuffer.toString())
        .ILongIntervalCounterDataAccumulator_addSingleIncident();

    // At the end of the flow, update the active and processed flow counters
    if ("EndProcessPhase".equals(phase))
    {
      try
      {
        // Retrieve the cached flow name
        String flow = MuleFlowNameStore.getFlowName();
        // If unresolved, use 1-time resolution path to obtain
        // Using Reflection, avoid dependency on Mule API Classes
        if (flow == null)
        {

          // Invocation parameter 1 is expected to be the context object exposing getFlowConstruct.
          Object context = data.getInvocationParameterAsObject(1);
          Object flowConstruct = MuleUtils.invoke(context, "getFlowConstruct");
          // The reflected name is cast to String, so a non-String value throws ClassCastException
          // into the catch below.
          flow = (String) MuleUtils.invoke(flowConstruct, "getName");
          // Storing the name lets later EndProcessPhase calls skip the reflective lookup.
          MuleFlowNameStore.storeFlowName(flow);
        }

        // Apply the flow clamp configuration to the flow name
        flow = MuleFlowClampConfiguration.buildMetricClampValidation(flow, data);

        // Stablish metric and decrement value
        getAgent()
            .IAgent_getDataAccumulatorFactory()
            .safeGetIntegerFluctuatingCounterDataAccumulator(
                "Mule|Flows|" + flow + ":Active Flow Instances")
            .IIntegerFluctuatingCounterDataAccumulator_decrement();

        // Records the incident to calculate Processed Flows Per Interval
        getAgent()
            .IAgent_getDataAccumulatorFactory()
            .safeGetLongIntervalCounterDataAccumulator(
                "Mule|Flows|" + flow + ":Processed Flows Per Interval")
            .ILongIntervalCounterDataAccumulator_addSingleIncident();
      }
      catch (Exception e)
      {
        // Any failure in resolving, clamping or counting is logged and swallowed, so only the flow
        // counters are skipped; the phase metrics above are already recorded.
        getAgent().IAgent_getModuleFeedback().error(module,
            "Error analyzing Phase flow name: " + e.getMessage());
        if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module))
        {
          getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * No per-stack or per-transaction work is done; the start hook and the aborted-transaction hook
   * below are empty too, and all metrics come from ITracer_finishTrace.
   */
  @Override
  public void doOnEndTrace(int flags, IStackElement stackElement,
      ITransactionElement transactionElement)
  {

  }

  @Override
  public void ITracer_startTrace(int flags, InvocationData data)
  {
    // The elapsed time read in ITracer_finishTrace depends on this stored start value.
    data.storeWallClockStartTime();
  }

  @Override
  public void doOnStartTrace(int flags, IStackElement stackElement,
      ITransactionElement transactionElement)
  {

  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int flags,
      IStackElement stackElement)
  {
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return ReentrancyLevel.kMethodName;
  }

  @Override
  public boolean ITracerFactory_isShutoff()
  {
    // This method returns false on every call, so the tracer is never reported as shut off.
    return false;
  }

}
