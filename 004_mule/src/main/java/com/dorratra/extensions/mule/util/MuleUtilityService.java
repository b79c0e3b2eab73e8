package com.dorratra.extensions.mule.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;

public class MuleUtilityService implements IAgentService {

	public static final int MULE_THREADING_CLAMP_DEFAULT_VALUE = 1000;
	private static final String MULE_SUPRESS_TRACE= "introscope.agent.mule.supress.transaction.trace";
	private static final String MULE_FILTER_WEB_SERVICES= "introscope.agent.mule.filter.webservices";
	private static final String MULE_DISPLAY_PAYLOAD= "introscope.agent.mule.display.payload";
	private static final String MULE_THREADING_CLAMP= "introscope.agent.mule.thread.clamp";
	private static final String MULE_API_GATEWAY_ENABLE = "introscope.agent.mule.apigateway.enable";
    private static int clampValue;
    private static volatile boolean fSupressMuleTxs = false;
    private static volatile boolean fFilterMuleWebservices = true;
    private static volatile boolean fDisplayPayload = false;
    private static volatile boolean fEnableMuleAPIGateway = true;

    
	private Module module = new Module("MuleESB");


	public static int getThreadClampValue(){
		return clampValue;
	}
	
	public static void setfSupressMuleTxs(boolean fSupressMuleTxs) {
		MuleUtilityService.fSupressMuleTxs = fSupressMuleTxs;
	}

	public static void setfFilterMuleWebservices(boolean fFilterMuleWebservices) {
		MuleUtilityService.fFilterMuleWebservices = fFilterMuleWebservices;
	}

	public static void setfDisplayPayload(boolean fDisplayPayload) {
		MuleUtilityService.fDisplayPayload = fDisplayPayload;
	}
	
	public static void setMuleApiGatewayEnable(boolean fEnableMuleAPIGateway) {
		MuleUtilityService.fEnableMuleAPIGateway = fEnableMuleAPIGateway;
	}

	public static boolean isSupressTxsEnabled() {
		return fSupressMuleTxs;
	}

	public static boolean isFilterWebservicesEnabled() {
		return fFilterMuleWebservices;
	}

	public static boolean isDisplayPayload() {
		return fDisplayPayload;
	}
	
	public static boolean enableMuleAPIGateway() {
		return fEnableMuleAPIGateway;
	}

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map map)
			throws Exception {

		agent.IAgent_getConfigurationManager().add(new MuleTransactionTraceSupressProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new MuleFilterWebservicesProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new MuleDisplayPayloadProperty(agent), true);
		agent.IAgent_getConfigurationManager().add(new MuleAPIGatewayEnableProperty(agent), true);
        IntegerConfigurationProperty muleThreadClampProperty = new IntegerConfigurationProperty(MULE_THREADING_CLAMP,
                MULE_THREADING_CLAMP_DEFAULT_VALUE, "Thread clamp for number of parallel threads monitored by Mule", "", true, true,
                agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
            	MuleUtilityService.clampValue = ((Integer) newValue).intValue();
        		if(agent.IAgent_getModuleFeedback().isDebugEnabled((MuleUtilityService.this.module))) {
        			agent.IAgent_getModuleFeedback().debug((MuleUtilityService.this.module), "Mule Thread metric clamp value set at: " + MuleUtilityService.clampValue);
        		}        	
            }
        };
        agent.IAgent_getConfigurationManager().add(muleThreadClampProperty, true);

	}

   final class MuleTransactionTraceSupressProperty extends BooleanConfigurationProperty {
    	   private MuleTransactionTraceSupressProperty(IAgent agent) {
    		   super(MULE_SUPRESS_TRACE, fSupressMuleTxs, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent
    					.IAgent_getStringLocalizer());
    		}
    		public void set(Object newValue) {
    			setfSupressMuleTxs(((Boolean) newValue).booleanValue());
    		}    		  
       }
   final class MuleAPIGatewayEnableProperty extends BooleanConfigurationProperty {
	   private MuleAPIGatewayEnableProperty(IAgent agent) {
		   super(MULE_API_GATEWAY_ENABLE, fEnableMuleAPIGateway, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent
					.IAgent_getStringLocalizer());
		}
		public void set(Object newValue) {
			setMuleApiGatewayEnable(((Boolean) newValue).booleanValue());
		}    		  
   }
  final class MuleFilterWebservicesProperty extends BooleanConfigurationProperty {
  	   private MuleFilterWebservicesProperty(IAgent agent) {
  		   super(MULE_FILTER_WEB_SERVICES, fFilterMuleWebservices, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent
  					.IAgent_getStringLocalizer());
  		}
  		public void set(Object newValue) {
  			setfFilterMuleWebservices(((Boolean) newValue).booleanValue());
  		}    		  
  }
   final class MuleDisplayPayloadProperty extends BooleanConfigurationProperty {
    	   private MuleDisplayPayloadProperty(IAgent agent) {
    		   super(MULE_DISPLAY_PAYLOAD, fDisplayPayload, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent
    					.IAgent_getStringLocalizer());
    		}
    		public void set(Object newValue) {
    			setfDisplayPayload(((Boolean) newValue).booleanValue());
    		}    		  
	}
}
