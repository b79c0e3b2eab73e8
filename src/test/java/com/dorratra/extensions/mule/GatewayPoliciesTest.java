/*
 * Runs all seven API gateway policy tracers through one harness. apply builds a tracer by
 * reflection, starts it on an event, makes the call pass or reject the way that policy does, and
 * finishes it. The tests check the Requests and Violations per interval metrics under the flow's
 * Policies node, the naming rules (stored thread name first, Default past the clamp), that some
 * rejections and a throttling discard close the flow instance, and that nothing is recorded while
 * the gateway is disabled. Each test gets a fresh agent with the gateway enabled.
 */
package com.dorratra.extensions.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.extensions.mule.gateway.MuleClientIDEnforcementPolicyTracer;
import com.dorratra.extensions.mule.gateway.MuleCorsPolicyTracer;
import com.dorratra.extensions.mule.gateway.MuleIPFilterPolicyTracer;
import com.dorratra.extensions.mule.gateway.MuleOAuth2PolicyTracer;
import com.dorratra.extensions.mule.gateway.MuleSecurityPolicyTracer;
import com.dorratra.extensions.mule.gateway.MuleThreatPolicyTracer;
import com.dorratra.extensions.mule.gateway.MuleThrottlingMessageDiscardTracer;
import com.dorratra.extensions.mule.gateway.MuleThrottlingPolicyTracer;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.StandInAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

import mulestandin.Flow;
import mulestandin.MuleContext;
import mulestandin.MuleEvent;
import mulestandin.MuleMessage;
import mulestandin.gateway.ThrottlingPolicy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GatewayPoliciesTest {

	/** How a policy's call passes or rejects: a return value, a thrown exception, a flow variable. */
	private enum Outcome { RETURNS_RESULT, THROWS, CORS_STOP, THROTTLES }

	/** The seven policies: tracer, traced class, the policy's name in the metrics, how it rejects. */
	private static final Object[][] POLICIES = {
		{ MuleThreatPolicyTracer.class, "com.mulesoft.gateway.policies.JsonThreatProtectionPolicy", "JsonThreatProtectionPolicy", Outcome.RETURNS_RESULT },
		{ MuleOAuth2PolicyTracer.class, "com.mulesoft.gateway.policies.OAuth2TokenEnforcementFilter", "OAuth 2.0 Token Enforcement Policy", Outcome.THROWS },
		{ MuleIPFilterPolicyTracer.class, "com.mulesoft.gateway.policies.IpWhitelistFilter", "IpWhitelistFilter", Outcome.RETURNS_RESULT },
		{ MuleThrottlingPolicyTracer.class, "com.mulesoft.gateway.policies.ThrottlingPolicy", "Rate Limiting", Outcome.THROTTLES },
		{ MuleCorsPolicyTracer.class, "com.mulesoft.gateway.policies.CorsFilter", "CORS Policy", Outcome.CORS_STOP },
		{ MuleClientIDEnforcementPolicyTracer.class, "com.mulesoft.gateway.policies.ClientIdEnforcementFilter", "Client ID Enforcement Policy", Outcome.THROWS },
		{ MuleSecurityPolicyTracer.class, "com.mulesoft.gateway.policies.HttpBasicSecurityFilter", "HTTP Basic Authentication", Outcome.THROWS },
	};

	/**
	 * Replaced before each test, so the metrics read by a test are only its own.
	 */
	private StandInAgent agent;

	/** The agent starts once with a flow clamp of 1, and the first request, on "orders", takes the one place. */
	@BeforeClass
	public static void firstRequestTakesTheFlowClamp() throws Exception {
		StandInAgent agent = StandInAgent.withSettings("introscope.agent.mule.flow.clamp", "1");
		new MuleUtilityService().IAgentService_startService(agent, new HashMap());
		MuleMessageStartTracer start = messageStart(agent);
		// A separate agent for the "orders" start; the tests below expect "payments" to fall past
		// the clamp.
		StandInAgent.call(new InvocationData(start.getProbe(), null, null, event("orders")), null, start);
	}

	@Before
	public void startAgent() throws Exception {
		startAgent("introscope.agent.mule.apigateway.enable", "true");
	}

	private void startAgent(String... settings) throws Exception {
		agent = StandInAgent.withSettings(settings);
		new MuleUtilityService().IAgentService_startService(agent, new HashMap());
		// Clears any name left on this thread, so the event's flow decides unless a test stores
		// one.
		MuleFlowNameStore.clearFlowName();
	}

	private static MuleMessageStartTracer messageStart(IAgent agent) {
		return new MuleMessageStartTracer(agent, new AttributeListing("name", "Mule|Message Processing"),
				new ProbeIdentification("org.mule.execution.MessageProcessingManager", "processMessage"), null);
	}

	private static MuleEvent event(String flow) {
		// For flow "orders" this gives the work manager "[orders].orders.work.manager".
		MuleContext context = new MuleContext("gateway", "[" + flow + "]." + flow + ".work.manager");
		return new MuleEvent("e-" + flow, new MuleMessage("<order/>", context), new Flow(flow, context));
	}

	private ASingleInstanceTracerFactory tracer(Object[] policy) throws Exception {
		// Every tracer in POLICIES is built through the same public constructor (agent,
		// attributes, probe, Object) on the policy class's "apply" method; getConstructor throws
		// if a tracer lacks it.
		return (ASingleInstanceTracerFactory) ((Class<?>) policy[0]).getConstructor(IAgent.class, AttributeListing.class,
				ProbeIdentification.class, Object.class).newInstance(agent, new AttributeListing(),
				new ProbeIdentification((String) policy[1], "apply"), null);
	}

	/** One request through a policy, which passes or rejects it as that policy does. */
	private InvocationData apply(Object[] policy, MuleEvent event, boolean reject) throws Exception {
		ASingleInstanceTracerFactory tracer = tracer(policy);
		// The policy object is the traced object for every policy and carries the name used in the
		// metrics. Its count is 0 for a rejection and 1 for a pass, and the rate-limiting case
		// relies on throttle() then rejecting or passing.
		ThrottlingPolicy throttling = new ThrottlingPolicy((String) policy[2], reject ? 0 : 1);
		InvocationData data = new InvocationData(tracer.getProbe(), throttling, event);
		StandInAgent.start(data, tracer);
		Object result = null;
		// RETURNS_RESULT rejects by returning false, CORS_STOP by setting the
		// MULE___corsStopProcessing invocation property to true, and THROTTLES by the result of
		// throttle(); THROWS does nothing here.
		switch ((Outcome) policy[3]) {
		case RETURNS_RESULT: result = !reject; break;
		case CORS_STOP: event.getMessage().setInvocationProperty("MULE___corsStopProcessing", reject); break;
		case THROTTLES: result = throttling.throttle(event); break;
		default: break;
		}
		// A THROWS policy rejects by finishing with a SecurityException; every other case finishes
		// without one.
		StandInAgent.finish(data, result, policy[3] == Outcome.THROWS && reject ? new SecurityException("rejected") : null, tracer);
		return data;
	}

	private Long metric(String name) {
		return agent.IAgent_getDataAccumulatorFactory().getMetrics().get(name);
	}

	@Test
	public void eachPolicyCountsItsRequestsAndTheRejectedOnesAsViolations() throws Exception {
		// The metric names differ for each policy, so each policy starts from no counts even
		// though the agent is shared within the test.
		for (Object[] policy : POLICIES) {
			MuleFlowNameStore.clearFlowName();
			String base = "Mule|Flows|orders|Policies|" + policy[2];
			apply(policy, event("orders"), false);
			assertEquals(base, Long.valueOf(1), metric(base + ":Requests Per Interval"));
			// A passed request creates no Violations metric at all, so the value is null, not 0.
			assertNull(base, metric(base + ":Violations Per Interval"));

			apply(policy, event("orders"), true);
			assertEquals(base, Long.valueOf(2), metric(base + ":Requests Per Interval"));
			assertEquals(base, Long.valueOf(1), metric(base + ":Violations Per Interval"));
		}
	}

	@Test
	public void theThreadsStoredFlowNameComesBeforeTheEvents() throws Exception {
		for (Object[] policy : POLICIES) {
			// The stored "orders" wins over the event's "payments", so the violation is counted
			// under orders.
			MuleFlowNameStore.storeFlowName("orders");
			apply(policy, event("payments"), true);
			assertEquals((String) policy[2], Long.valueOf(1), metric("Mule|Flows|orders|Policies|" + policy[2] + ":Violations Per Interval"));
		}
	}

	@Test
	public void aFlowPastTheFlowClampIsCountedUnderDefault() throws Exception {
		for (Object[] policy : POLICIES) {
			MuleFlowNameStore.clearFlowName();
			// "payments" falls past the clamp taken by "orders", so it is counted under Default
			// and its real name is kept on the call data.
			InvocationData data = apply(policy, event("payments"), true);
			assertEquals((String) policy[2], Long.valueOf(1), metric("Mule|Flows|Default|Policies|" + policy[2] + ":Violations Per Interval"));
			assertEquals((String) policy[2], "payments", data.get("Actual Flow Name"));
		}
	}

	@Test
	public void aClientIdOrSecurityViolationAndAThrottlingDiscardCloseTheFlowInstance() throws Exception {
		MuleMessageStartTracer start = messageStart(agent);
		String active = "Mule|Flows|orders:Active Flow Instances";
		// Entries 5 and 6 are Client ID Enforcement and HTTP Basic Authentication, whose
		// rejections are expected to close the open flow instance.
		for (Object[] policy : new Object[][] { POLICIES[5], POLICIES[6] }) {
			MuleFlowNameStore.clearFlowName();
			// The message is only started, so its flow instance stays open until the rejection.
			StandInAgent.start(new InvocationData(start.getProbe(), null, null, event("orders")), start);
			assertEquals(Long.valueOf(1), metric(active));
			apply(policy, event("orders"), true);
			assertEquals((String) policy[2], Long.valueOf(0), metric(active));
		}
		MuleThrottlingMessageDiscardTracer discard = discard();
		MuleFlowNameStore.clearFlowName();
		StandInAgent.start(new InvocationData(start.getProbe(), null, null, event("orders")), start);
		// Discarding the throttled message closes the instance opened just before.
		StandInAgent.call(new InvocationData(discard.getProbe(), null, event("orders")), null, discard);
		assertEquals(Long.valueOf(0), metric(active));
	}

	@Test
	public void thePoliciesAreOffWhileTheGatewayIsDisabled() throws Exception {
		startAgent("introscope.agent.mule.apigateway.enable", "false");
		for (Object[] policy : POLICIES) {
			apply(policy, event("orders"), true);
			// Checked after each policy: no metric may exist at all, not even a request count.
			assertEquals((String) policy[2], 0, agent.IAgent_getDataAccumulatorFactory().getMetrics().size());
		}
		StandInAgent.call(new InvocationData(discard().getProbe(), null, event("orders")), null, discard());
		assertEquals(0, agent.IAgent_getDataAccumulatorFactory().getMetrics().size());
	}

	private MuleThrottlingMessageDiscardTracer discard() {
		return new MuleThrottlingMessageDiscardTracer(agent, new AttributeListing(),
				new ProbeIdentification("com.mulesoft.gateway.policies.ThrottlingPhase", "discardMessage"), null);
	}
}
