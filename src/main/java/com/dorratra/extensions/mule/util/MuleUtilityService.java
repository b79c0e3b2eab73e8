/*
 * Holds the agent's Mule settings in static fields and exposes them through static getters, so
 * other code can read them without a service instance. IAgentService_startService registers hot
 * configuration properties whose set callbacks copy each new value into the matching field.
 * Bounded-work-object enabling and check frequency are instead read once from indexed properties.
 * Startup ends with MuleWorkManager.monitorMapSize, after every property has been registered.
 */
package com.dorratra.extensions.mule.util;

import com.dorratra.extensions.mule.correlation.MuleWorkManager;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;

public class MuleUtilityService implements IAgentService
{
	/**
	 * Passed as the boxed default when the clamp property is built in IAgentService_startService.
	 */
	public static final int MULE_THREADING_CLAMP_DEFAULT_VALUE = 1000;
	private static final String MULE_SUPRESS_TRACE = "introscope.agent.mule.supress.transaction.trace";
	private static final String MULE_FILTER_WEB_SERVICES = "introscope.agent.mule.filter.webservices";
	private static final String MULE_DISPLAY_PAYLOAD = "introscope.agent.mule.display.payload";
	private static final String MULE_THREADING_CLAMP = "introscope.agent.mule.thread.clamp";
	private static final String MULE_API_GATEWAY_ENABLE = "introscope.agent.mule.apigateway.enable";
	private static final String MULE_ENABLE_BOUNDED_WORKOBJECTS = "introscope.agent.mule.enable.bounded.workobjects";
	private static final String MULE_BOUNDED_WORKOBJECTS_CHECK_PERIOD = "introscope.agent.mule.bounded.workobjects.period";
	private static final String MULE_BOUNDED_WORKOBJECTS_CHECK_FREQUENCY = "introscope.agent.mule.bounded.workobjects.frequency";
	private static final String MULE_BOUNDED_WORKOBJECTS_LIMIT = "introscope.agent.mule.bounded.workobjects.limit";
	/**
	 * Written only by the clamp property's set callback, so getThreadClampValue returns 0 until
	 * that callback has run.
	 */
	private static int clampValue;
	/**
	 * The flags are volatile so a value written by a configuration callback is seen by any thread
	 * that later calls the static getters, without locking.
	 */
	private static volatile boolean fSupressMuleTxs = false;
	private static volatile boolean fBoundedWorkObjectsEnabled = false;
	/**
	 * These initial values match the defaults passed at startup: 1000 for the limit, 300 for both
	 * period and frequency.
	 */
	private static volatile int fBoundedWorkObjectsLimit = 1000;
	private static volatile int fBoundedWorkObjectsPeriod = 300;
	private static volatile int fBoundedWorkObjectsFrequency = 300;
	private static volatile boolean fFilterMuleWebservices = true;
	private static volatile boolean fDisplayPayload = false;
	private static volatile boolean fEnableMuleAPIGateway = true;

	public static boolean isBoundedWorkObjectsEnabled() {
		return fBoundedWorkObjectsEnabled;
	}

	public static int getBoundedWorkObjectsLimit() {
		return fBoundedWorkObjectsLimit;
	}

	public static int getBoundedWorkObjectsPeriod() {
		return fBoundedWorkObjectsPeriod;
	}

	public static int getBoundedWorkObjectsFrequency() {
		return fBoundedWorkObjectsFrequency;
	}

	/**
	 * Used only by the anonymous integer properties' debug logging and as the module of the limit
	 * and period properties. The boolean and clamp properties use the agent's module instead.
	 */
	private Module module = new Module("MuleESB");

	public static int getThreadClampValue()
	{
		return clampValue;
	}

	public static void setSupressMuleTxs(boolean fSupressMuleTxs)
	{
		MuleUtilityService.fSupressMuleTxs = fSupressMuleTxs;
	}

	public static void setFilterMuleWebservices(boolean fFilterMuleWebservices)
	{
		MuleUtilityService.fFilterMuleWebservices = fFilterMuleWebservices;
	}

	public static void setDisplayPayload(boolean fDisplayPayload)
	{
		MuleUtilityService.fDisplayPayload = fDisplayPayload;
	}

	public static void setMuleApiGatewayEnable(boolean fEnableMuleAPIGateway)
	{
		MuleUtilityService.fEnableMuleAPIGateway = fEnableMuleAPIGateway;
	}

	public static boolean isSupressTxsEnabled()
	{
		return fSupressMuleTxs;
	}

	public static boolean isFilterWebservicesEnabled()
	{
		return fFilterMuleWebservices;
	}

	public static boolean isDisplayPayload()
	{
		return fDisplayPayload;
	}

	public static boolean enableMuleAPIGateway()
	{
		return fEnableMuleAPIGateway;
	}

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	/**
	 * Properties are registered in a fixed order. The boolean ones come first, then the thread
	 * clamp and the bounded-work-object settings.
	 */
	public void IAgentService_startService(IAgent agent, Map prefs) throws Exception
	{
		// Each boolean property takes the current static field as its default, so the field
		// initializers above decide the defaults: suppress false, filter true, display false,
		// gateway true.
		agent.IAgent_getConfigurationManager().add(new MuleTransactionTraceSupressProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new MuleFilterWebservicesProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new MuleDisplayPayloadProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new MuleAPIGatewayEnableProperty(agent), true);
		// Built as an anonymous subclass so its set can store the value in clampValue and log it
		// when debug output is on for the MuleESB module.
		IntegerConfigurationProperty muleThreadClampProperty = new IntegerConfigurationProperty(MULE_THREADING_CLAMP, Integer.valueOf(MULE_THREADING_CLAMP_DEFAULT_VALUE), "Thread clamp for number of parallel threads monitored by Mule", "", true, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer())
		{
			public void set(Object newValue)
			{
				// The cast and unboxing throw ClassCastException for a non-Integer value and
				// NullPointerException for null.
				MuleUtilityService.clampValue = ((Integer)newValue).intValue();
				if (agent.IAgent_getModuleFeedback().isDebugEnabled(MuleUtilityService.this.module)) {
					agent.IAgent_getModuleFeedback().debug(MuleUtilityService.this.module, new StringBuilder().append("Mule Thread metric clamp value set at: ").append(MuleUtilityService.clampValue).toString());
				}
			}
		};
		agent.IAgent_getConfigurationManager().add(muleThreadClampProperty, true);

		// Read once here with a default of true. No property callback in this class updates it
		// afterwards.
		fBoundedWorkObjectsEnabled = agent.IAgent_getIndexedProperties().getBooleanProperty(MULE_ENABLE_BOUNDED_WORKOBJECTS, true);
		// The limit property has no description arguments, unlike the clamp property. Its set
		// stores the unboxed value and logs it when debug is on.
		agent.IAgent_getConfigurationManager().add(new IntegerConfigurationProperty(MULE_BOUNDED_WORKOBJECTS_LIMIT, Integer.valueOf(1000), agent.IAgent_getModuleFeedback(), module,
				agent.IAgent_getStringLocalizer()) {
			public void set(Object value) {
				MuleUtilityService.fBoundedWorkObjectsLimit = (Integer) value;
				if (agent.IAgent_getModuleFeedback().isDebugEnabled(MuleUtilityService.this.module)) {
					agent.IAgent_getModuleFeedback().debug(MuleUtilityService.this.module,
							new StringBuilder().append("Mule Work Objects Limit set at: ")
									.append(MuleUtilityService.fBoundedWorkObjectsLimit)
									.toString());
				}
			}
		});
		// The period property works the same way as the limit property, writing
		// fBoundedWorkObjectsPeriod.
		agent.IAgent_getConfigurationManager().add(new IntegerConfigurationProperty(MULE_BOUNDED_WORKOBJECTS_CHECK_PERIOD, Integer.valueOf(300), agent.IAgent_getModuleFeedback(), module,
				agent.IAgent_getStringLocalizer()) {
			public void set(Object value) {
				MuleUtilityService.fBoundedWorkObjectsPeriod = (Integer) value;
				if (agent.IAgent_getModuleFeedback().isDebugEnabled(MuleUtilityService.this.module)) {
					agent.IAgent_getModuleFeedback().debug(MuleUtilityService.this.module,
							new StringBuilder().append("Mule Work Objects Size Check Period set at: ")
									.append(MuleUtilityService.fBoundedWorkObjectsPeriod)
									.toString());
				}
			}
		});

		// Read once with a default of 300 when the key is absent, so later changes to this key do
		// not reach the field through this class.
		fBoundedWorkObjectsFrequency = agent.IAgent_getIndexedProperties().getIntProperty(MULE_BOUNDED_WORKOBJECTS_CHECK_FREQUENCY, 300);
		// Called last, so the enabled flag and frequency fields already hold their configured
		// values when it runs.
		MuleWorkManager.monitorMapSize(agent);

	}

	/**
	 * A non-static inner class, so it is created only from within a MuleUtilityService instance
	 * method such as IAgentService_startService. Its set goes through the static setter rather
	 * than writing the field directly.
	 */
	final class MuleTransactionTraceSupressProperty extends BooleanConfigurationProperty
	{
		private MuleTransactionTraceSupressProperty(IAgent agent)
		{
			super(MULE_SUPRESS_TRACE, MuleUtilityService.fSupressMuleTxs, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue)
		{
			// Unboxing throws NullPointerException if the configuration manager passes null.
			MuleUtilityService.setSupressMuleTxs(((Boolean)newValue).booleanValue());
		}
	}

	/**
	 * Feeds fEnableMuleAPIGateway, which is read through enableMuleAPIGateway().
	 */
	final class MuleAPIGatewayEnableProperty extends BooleanConfigurationProperty
	{
		private MuleAPIGatewayEnableProperty(IAgent agent)
		{
			super(MULE_API_GATEWAY_ENABLE, MuleUtilityService.fEnableMuleAPIGateway, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue)
		{
			MuleUtilityService.setMuleApiGatewayEnable(((Boolean)newValue).booleanValue());
		}
	}
	/**
	 * Feeds fFilterMuleWebservices, whose default of true means web-service filtering is on unless
	 * configured off.
	 */
	final class MuleFilterWebservicesProperty extends BooleanConfigurationProperty
	{
		private MuleFilterWebservicesProperty(IAgent agent)
		{
			super(MULE_FILTER_WEB_SERVICES, MuleUtilityService.fFilterMuleWebservices, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue)
		{
			MuleUtilityService.setFilterMuleWebservices(((Boolean)newValue).booleanValue());
		}
	}
	/**
	 * Feeds fDisplayPayload, which is false by default and read through isDisplayPayload().
	 */
	final class MuleDisplayPayloadProperty extends BooleanConfigurationProperty
	{
		private MuleDisplayPayloadProperty(IAgent agent)
		{
			super(MULE_DISPLAY_PAYLOAD, MuleUtilityService.fDisplayPayload, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
		}

		public void set(Object newValue)
		{
			MuleUtilityService.setDisplayPayload(((Boolean)newValue).booleanValue());
		}
	}
}
