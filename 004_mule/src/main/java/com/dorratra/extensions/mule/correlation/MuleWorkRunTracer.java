package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;

/**
 * <b>
 * Counterpart of the {@link MuleWorkInitTracer}.
 * Here the correlation that was bound to the work object, if any, is retrieved and restored
 * under this thread.<br/>
 * This extends the {@link BlamePointTracer}, but the trace is only started and finished
 * when a valid correlation is found.
 * </b>
 */
public class MuleWorkRunTracer extends BlamePointTracer {

    /**
     * Constructor
     * 
     * @param agent
     * @param parameters
     * @param probe
     * @param sampleTracedObject
     */
    public MuleWorkRunTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        //only finish the trace if the start found a correlation
        Object correlated = data.get("com.dorratra.extensions.mule.appThread");
        if (MuleUtilityService.isSupressTxsEnabled()) {
            FilterController.supressTransactionTrace(data);
        }
        if (correlated != null) {
            if ((Boolean) correlated) {
                super.ITracer_finishTrace(tracerIndex, data);
            }
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        Object workObject = data.getInvocationObject();
        MuleWorkContainer workContainer = MuleWorkManager.retrieveCorrelationInformation(workObject, getAgent());
        //add this into the invocation data to be used in tje onEnd
        boolean correlated;
        if (workContainer != null) {
            correlated = true;
        } else {
            correlated = false;
        }
        data.put("com.dorratra.extensions.mule.appThread", correlated);
        if (correlated) {
            super.ITracer_startTrace(tracerIndex, data);
            new CorrelationId(workContainer.getCorrelationid(), true);
            //after this tag on the user id if we have one
            String userId = (String) getComponentTracer().getCrossProcessDataCache().getStringParamIn("User ID");
            if (userId != null) {
                getComponentTracer().addRootParameter("User ID", userId);
                getComponentTracer().getCrossProcessDataCache().addParamOut("User ID", userId);
            }
            String callerId = (String) getComponentTracer().getCrossProcessDataCache().getStringParamIn("MuleCallId");
            if (callerId != null) {
                getComponentTracer().getCrossProcessDataCache().addParamOut("MuleCallId", callerId);
            }

            if (workContainer.isContainsMetric()) {
                int duration = (int) (System.currentTimeMillis() - workContainer.getStartTime());
                List<String> metricList = workContainer.getMetric();
                for (String metric : metricList) {
                    getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(metric).IIntegerAggregatingDataAccumulator_recordDataPoint(duration);
                }
            }
        }   
    }

}
