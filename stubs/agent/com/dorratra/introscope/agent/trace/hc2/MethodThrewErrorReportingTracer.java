/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

/** Reports a call that threw: an error record and one more error under its formatted name. */
public class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactoryHC {

	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int index, InvocationData data) {
	}

	public void ITracer_finishTrace(int index, InvocationData data) {
		Throwable thrown = data.getInvocationThrownException();
		if (thrown != null && ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), thrown, thrown.getMessage())) {
			ErrorFeature.constructAndSendErrorSnapshotToServer(data, thrown, thrown.getMessage(), getAgent());
			getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formatParameterizedName(data) + ":Errors Per Interval")
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return Boolean.parseBoolean(getParameter("shutoff"));
	}

	public void doOnStartTrace(int index, IStackElement element, ITransactionElement transaction) {
	}

	public void doOnEndTrace(int index, IStackElement element, ITransactionElement transaction) {
	}

	protected void doOnAbortedTransactionEndTrace(int index, IStackElement element) {
	}
}
