/*
 * Checks how the Mule 3 switch and each tracer's shutoff setting decide which dispatch tracers
 * run. With the switch on, a failing call is reported as a database backend error, an HTTP backend
 * response and an error snapshot. A second test walks all four combinations of switch and shutoff
 * and checks each tracer's shutoff state.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ComponentTracer;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

import org.junit.Test;

public class Mule3GatingTest {

	private static final ProbeIdentification PROBE = new ProbeIdentification("org.mule.transport.AbstractMessageDispatcher", "process");

	/**
	 * Builds the three tracers on one probe with the same shutoff value, so each differs only in
	 * its class and metric name.
	 */
	private static ITracer[] tracers(StandInAgent agent, String shutoff) {
		return new ITracer[] {
				new MuleBackendTracer(agent, new AttributeListing("name", "Backends|Orders DB", "shutoff", shutoff), PROBE, null),
				new MuleBaseAggregatorHttpBackendTracer(agent, new AttributeListing("name", "Backends|Orders HTTP", "shutoff", shutoff), PROBE, null),
				new MuleMethodThrewErrorTracer(agent, new AttributeListing("name", "Mule|Dispatch", "shutoff", shutoff), PROBE, null) };
	}

	@Test
	public void onMule3TheBackendHttpBackendAndErrorReportingTracersRun() {
		// setIsMule3 is static, so each test sets it before building tracers rather than relying
		// on whatever an earlier test left.
		MuleUtils.setIsMule3(true);
		StandInAgent agent = StandInAgent.withSettings();
		ComponentTracer.begin();
		ITracer[] tracers = tracers(agent, "false");
		InvocationData call = new InvocationData(PROBE, null);
		StandInAgent.start(call, tracers);
		// Ending with an exception: the database backend counts it as an error, the HTTP backend
		// still counts a response, and the error tracer both counts an error and records a
		// snapshot.
		StandInAgent.finish(call, null, new IllegalStateException("orders service down"), tracers);

		Map<String, Long> metrics = agent.IAgent_getDataAccumulatorFactory().getMetrics();
		assertEquals(Long.valueOf(1), metrics.get("Backends|Orders DB:Errors Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Backends|Orders HTTP:Responses Per Interval"));
		assertEquals(Long.valueOf(1), metrics.get("Mule|Dispatch:Errors Per Interval"));
		// Both backend names are expected as default backend data, in the order their tracers
		// appear in the array.
		assertArrayEquals(new Object[] { "Backends|Orders DB", "Backends|Orders HTTP" }, ComponentTracer.current().getDefaultBackendData());
		assertTrue(ErrorFeature.getRecords().contains("snapshot: orders service down"));
	}

	@Test
	public void eachTracerIsSwitchedOffAsItsShutoffIsWritten() {
		StandInAgent agent = StandInAgent.withSettings();
		// Worked example: mule3 false and shutoff false leaves the database backend running while
		// the HTTP backend and error tracers report themselves shut off.
		for (boolean mule3 : new boolean[] { true, false }) {
			MuleUtils.setIsMule3(mule3);
			for (boolean shutoff : new boolean[] { true, false }) {
				ITracer[] tracers = tracers(agent, String.valueOf(shutoff));
				// the backend is off only when shut off outside Mule 3; the other two run only on Mule 3 when not shut off
				assertEquals(shutoff && !mule3, tracers[0].ITracerFactory_isShutoff());
				assertEquals(shutoff || !mule3, tracers[1].ITracerFactory_isShutoff());
				assertEquals(shutoff || !mule3, tracers[2].ITracerFactory_isShutoff());
			}
		}
	}
}
