/*
 * Starts MuleUtilityService with an agent that holds the given settings, then reads the results
 * back through the service's static getters. Keys that are set are expected to come from the
 * agent. The webservices filter, which is given no key, is expected to keep its default of true.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.StandInAgent;

import java.util.HashMap;

import org.junit.Test;

public class SettingsServiceTest {

	@Test
	public void theServiceTakesTheAgentsSettingsElseDefaults() throws Exception {
		// The settings are given as key, value pairs; withSettings ignores a final key that has no
		// value. A limit and a period of 0 are expected to be read back as 0.
		StandInAgent agent = StandInAgent.withSettings("introscope.agent.mule.supress.transaction.trace", "true",
				"introscope.agent.mule.display.payload", "true", "introscope.agent.mule.apigateway.enable", "false",
				"introscope.agent.mule.thread.clamp", "5", "introscope.agent.mule.bounded.workobjects.limit", "0",
				"introscope.agent.mule.bounded.workobjects.period", "0", "introscope.agent.mule.bounded.workobjects.frequency", "1");
		// An empty prefs map, so every value here comes from the agent's settings.
		new MuleUtilityService().IAgentService_startService(agent, new HashMap<Object, Object>());

		assertTrue(MuleUtilityService.isSupressTxsEnabled());
		assertTrue(MuleUtilityService.isDisplayPayload());
		assertFalse(MuleUtilityService.enableMuleAPIGateway());
		assertTrue(MuleUtilityService.isFilterWebservicesEnabled());
		// None of the settings is an on switch for bounded work objects, yet the feature is
		// expected to be enabled.
		assertTrue(MuleUtilityService.isBoundedWorkObjectsEnabled());
		assertEquals(5, MuleUtilityService.getThreadClampValue());
		assertEquals(0, MuleUtilityService.getBoundedWorkObjectsLimit());
		assertEquals(0, MuleUtilityService.getBoundedWorkObjectsPeriod());
		assertEquals(1, MuleUtilityService.getBoundedWorkObjectsFrequency());
	}
}
