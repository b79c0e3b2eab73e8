package com.dorratra.extensions.mule.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports an error when a traced call's first argument is an Exception. The start and end hooks do
 * nothing, so all the work happens when the trace finishes.
 */
@SuppressWarnings("deprecation")
public class MulePhaseFailureTracer extends ASingleInstanceTracerFactoryHC {

	private final ReentrancyLevel fReentrancyLevel;

	public MulePhaseFailureTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Computed once, with kNone as the default, and returned unchanged by
		// ITracerFactory_getReentrancyLevel.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	@Override
	public void ITracer_finishTrace(int tracingContext, InvocationData invocationData) {
		// Goes straight to doFinishTrace. The tracing context is not used.
		doFinishTrace(invocationData);
	}


	@Override
	protected void doFinishTrace(InvocationData invocationData) {

		// The first invocation parameter must be an Exception, and its message becomes the error
		// text for tagging, metrics and snapshots.
		Exception e = (Exception)invocationData.getInvocationParameterAsObject(0);
		String message = e.getMessage();

		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, message)) {

			/* The invocationData parameter we're passed is tagged as the correct one
			 * for the end trace.
			 * We need to see if we're in a Transaction, and if we are which the innermost
			 * error should be tagged
			 */
			// Tag Transactions in all cases
			ErrorFeature.decorateTransactionsWithError(invocationData, message);

			// If the virtual cursor's top frame is not this invocation, the metric and snapshot go
			// to that innermost frame. Otherwise they go to this invocation.
			IStackElement frameWithError = invocationData.getVirtualCursor().getTopOfStack();
			if (frameWithError != invocationData) {
				// We should check if the "VC top of stack" is really a stacklet (RL=none)
				// but the logic remains the same
				ErrorFeature.incrementErrorMetric(frameWithError);
				ErrorFeature.constructAndSendErrorSnapshotToServer(frameWithError, null, message,  getAgent());
			} else {
				ErrorFeature.incrementErrorMetric(invocationData);
				ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, message, getAgent());
			}
			// This invocation's own error count is raised in both branches.
			invocationData.incrementErrorMetric();

		}
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, message)) {
			// The interval counter is keyed by the formatted parameterized name and gets one
			// incident per qualifying error.
			final String metricDestination = formatParameterizedName(invocationData);

			getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricDestination).
			ILongIntervalCounterDataAccumulator_addSingleIncident();
		}

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public void doOnStartTrace(int tracingContext, IStackElement stackElement, ITransactionElement correspondingTransactionElement) {
		// Nothing
	}

	public void doOnEndTrace(int tracingContext, IStackElement stackElement, ITransactionElement correspondingTransactionElement) {
		// Nothing
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracingContext, IStackElement stackElement) {
		// Nothing
	}

	@Override
	public void ITracer_startTrace(int tracingContext, InvocationData invocationData) {
		// Nothing
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// This tracer never reports itself as shut off.
		return false;
	}

}
