package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;
import java.util.List;

/*
 * Blame point tracer for Mule work runs. A work run is traced only when it can be
 * correlated with a registered work object; transaction traces of the workers can be
 * suppressed through FilterController.supressTransactionTrace.
 * 
 * this will find the runnables
 * 
 * <b>
 * Counterpart of the {@link MuleWorkInitTracer}.
 * Here the correlation that was bound to the work object, if any, is retrieved and restored
 * under this thread.<br/>
 * This extends the {@link BlamePointTracer}, but the trace is only started and finished
 * when a valid correlation is found.
 * </b>
 */
public class MuleWorkRunTracer extends BlamePointTracer {
	private  Module module = new Module("MuleESB");
	private IAgent fAgent;
	private int logCounter = 0;
	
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
		fAgent=agent;
	}

	/**
	 * The parent finishTrace is called only when startTrace flagged this run as correlated, so
	 * start and finish of the blame point stay paired.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		//only finish the trace if the start found a correlation
		Object correlated = data.get("com.dorratra.extensions.mule.appThread");
		// When suppression is enabled it applies to every work run, whether or not it was
		// correlated.
		if(MuleUtilityService.isSupressTxsEnabled())
			FilterController.supressTransactionTrace(data);
		if (correlated != null && ((Boolean) correlated).booleanValue()) {
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		Object workObject = data.getInvocationObject();
		// Retrieval removes the entry, so a registration correlates at most one run of that work
		// object.
		MuleWorkContainer workContainer = MuleWorkManager.retrieveCorrelationInformation(workObject, getAgent());
		
		//add this into the invocation data to be used in tje onEnd
		boolean correlated = workContainer != null;
		// The flag is always stored, even when false, because finishTrace reads it to decide
		// whether to finish the parent trace.
		data.put("com.dorratra.extensions.mule.appThread", correlated ? Boolean.TRUE : Boolean.FALSE);	
		
		
		if (correlated) {
			/*
			 * if a correlation was found then use the originating tracecomponent link
			 * and make the correlation
			 */
			super.ITracer_startTrace(tracerIndex, data);
			// The instance is not kept. Only its construction with the stored id is used to tie
			// this thread to the originating correlation.
			new CorrelationId(workContainer.getCorrelationid(), true);	
			
			//after this tag on the user id if we have one
			// user id
			String userid = getComponentTracer().getCrossProcessDataCache().getStringParamIn("User ID");
			// A User ID arriving in the cross-process data is copied onto the root and passed on
			// outward.
			if(userid!=null){
				getComponentTracer().addRootParameter("User ID",userid);
				getComponentTracer().getCrossProcessDataCache().addParamOut("User ID",userid);
			}
			String muleCallId=getComponentTracer().getCrossProcessDataCache().getStringParamIn("MuleCallId");
			if(muleCallId!=null){
				getComponentTracer().getCrossProcessDataCache().addParamOut("MuleCallId",muleCallId);
			}
			if(workContainer.isContainsMetric()){
				// This is the time from the container's start time to now, in milliseconds, and it
				// is recorded in every listed average metric. Work registered 1500 ms ago records
				// 1500.
				int duration=(int)(System.currentTimeMillis()-workContainer.getStartTime());
				List<String> metricList=workContainer.getMetric();
				Iterator<String> iter=metricList.iterator();
				while(iter.hasNext()){
					getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(iter.next())
		            .IIntegerAggregatingDataAccumulator_recordDataPoint(duration);
				}
			}
		}
	}

	/**
	 * The tracer is shut off when the parent says so or when Mule 3 is not detected. Every 1000th
	 * call also logs the detected version at debug level.
	 */
	public boolean ITracerFactory_isShutoff() {
		logCounter++;
		// log the detected configuration every 1000 calls
		if((logCounter % 1000 == 0) && fAgent.IAgent_getModuleFeedback().isDebugEnabled(module)){
			logCounter = 0;
			fAgent.IAgent_getModuleFeedback().debug(module,new StringBuilder("Mule version detected is: ").append(this.getAgent().IAgent_getIndexedProperties().getProperty(MuleUtils.MULE_VERSION)).toString());
			fAgent.IAgent_getModuleFeedback().debug(module, 
					new StringBuilder("MuleWorkRunTracer.ITracerFactory_isShutoff() called, shutoff is = ").append(super.ITracerFactory_isShutoff() || ! MuleUtils.isIsMule3()).toString());
		}
		if(super.ITracerFactory_isShutoff() || !MuleUtils.isIsMule3())
			return true;
		else
			return false;
	}
}
