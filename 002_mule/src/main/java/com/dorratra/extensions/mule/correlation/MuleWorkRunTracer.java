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
 * 
 * this will find the runnables
 * 
 */
public class MuleWorkRunTracer  extends BlamePointTracer {

	public MuleWorkRunTracer(IAgent paramIAgent,AttributeListing paramAttributeListing, ProbeIdentification paramProbeIdentification,Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,paramObject);
	}
	
	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData){
		Object correlated = paramInvocationData.get("com.dorratra.extensions.mule.appThread");
		if(MuleUtilityService.isSupressTxsEnabled()) {
			FilterController.supressTransactionTrace(paramInvocationData);
		}
		if(correlated != null && (Boolean)correlated){
			super.ITracer_finishTrace(paramInt, paramInvocationData);
		}
	}
	
	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		Object workObject = paramInvocationData.getInvocationObject();
		MuleWorkContainer workContainer = MuleWorkManager.retrieveCorrelationInformation(workObject, getAgent());
		boolean correlated = workContainer != null;
		paramInvocationData.put("com.dorratra.extensions.mule.appThread", correlated);
		if(correlated){
			super.ITracer_startTrace(paramInt, paramInvocationData);
			new CorrelationId(workContainer.getCorrelationid(),true);
			
			String userId = getComponentTracer().getCrossProcessDataCache().getStringParamIn("User ID");
			if(userId != null) {
				getComponentTracer().addRootParameter("User ID", userId);
				getComponentTracer().getCrossProcessDataCache().addParamOut("User ID", userId);
			}
			String callerId = getComponentTracer().getCrossProcessDataCache().getStringParamIn("MuleCallId");
			if(callerId !=null) {
				getComponentTracer().getCrossProcessDataCache().addParamOut("MuleCallId", callerId);
			}
			
			if(workContainer.isContainsMetric()){
				int duration = (int)(System.currentTimeMillis() - workContainer.getStartTime());
				List<String> metricList = workContainer.getMetric();
				for(String metric : metricList){
					this.getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(metric).IIntegerAggregatingDataAccumulator_recordDataPoint(duration);
				}
			}
		}
	}

	public boolean ITracerFactory_isShutoff() {  
		if (!super.ITracerFactory_isShutoff()) {
			String muleVersion = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
			if ("3".equals(muleVersion)) {
				return false;
			}
		}
		return true;
	}

}
