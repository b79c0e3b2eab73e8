/*
 * Records, when a traced call starts, how many milliseconds have passed since a start timestamp
 * given as the call's third argument, averaging them under a metric name built from the
 * invocation. All work happens in ITracer_startTrace; every other callback is empty, so nothing is
 * measured on return.
 */
package com.dorratra.extensions.mule;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

public class MuleFlowProcessingTimeTracer extends ASingleInstanceTracerFactoryHC {

	public MuleFlowProcessingTimeTracer(IAgent agent, AttributeListing params, ProbeIdentification pid,
			Object sampleTracedObject) {
		super(agent, params, pid, sampleTracedObject);

	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerSlotId, IStackElement stackElement) {
	}

	@Override
	public void ITracer_finishTrace(int tracerSlotId, InvocationData data) {
	}

	@Override
	public void ITracer_startTrace(int tracerSlotId, InvocationData data) {
		// Parameter index 2 must be a Long in epoch milliseconds; a null throws on unboxing and
		// any other type throws ClassCastException.
		long startTime = (Long)data.getInvocationParameterAsObject(2);
		// For example, a start of 1000 read when the clock shows 1250 records 250.
		long elapsedTime = System.currentTimeMillis() - startTime;

		String name = formatParameterizedName(data);
		getAgent().IAgent_getDataAccumulatorFactory()
			.safeGetLongAverageDataAccumulator(name)
			.ILongAggregatingDataAccumulator_recordDataPoint(elapsedTime);

	}

	public void doOnEndTrace(int tracerSlotId, IStackElement thisStackElement,
			ITransactionElement thisTransactionElement) {
	}

	public void doOnStartTrace(int tracerSlotId, IStackElement thisStackElement,
			ITransactionElement thisTransactionElement) {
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
