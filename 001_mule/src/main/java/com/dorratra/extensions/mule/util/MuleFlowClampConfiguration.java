package com.dorratra.extensions.mule.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MuleFlowClampConfiguration
{
  private MuleFlowClampConfiguration()
  {
	  
  }
	
  public static final String MULE_FLOW_CLAMP_HOT_PROPERTY_KEY = "introscope.agent.mule.flow.clamp";
  public static final int MULE_FLOW_CLAMP_DEFAULT_VALUE =  80;
  public static final String DEFAULT_FLOW_NAME = "Default";
  
  protected static final ConcurrentMap<String, String> flowNames = new ConcurrentHashMap<String, String>();
  private static Module module = new Module("MuleESB");
  private static IAgent fAgent;
  private static boolean initialized = false;
  private static int clampValue;
  private static IGuaranteedCounter fFlowCounter;

	  public static int getClampValue() {
		return clampValue;
	  }
	  
	  
	  public static void setClampValue(int clampValue) {
		MuleFlowClampConfiguration.clampValue = clampValue;
	    
		if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(module))
	    {
		  fAgent.IAgent_getModuleFeedback().debug(module, "Mule Flow metric clamp value set at: " + MuleFlowClampConfiguration.clampValue);
	    }
	  }
	  
	  public static ConcurrentMap<String, String> getFlowNameCache(){
		  
		return flowNames;
	  }

	  /**
	   * Initializes the hot property
	   * @param agent
	   */
	  public static void init(IAgent agent)
	  {
		fAgent = agent;
	    if (!initialized)
	    {
	      fFlowCounter = agent.IAgent_getGuaranteedCounter();
	      initialize();
	      initialized = true;
	    }
	  }
	
	  private static void initialize()
	  {
	    ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
	    IntegerConfigurationProperty muleFlowClampProperty = new IntegerConfigurationProperty(
	      MuleFlowClampConfiguration.MULE_FLOW_CLAMP_HOT_PROPERTY_KEY, 
	      MuleFlowClampConfiguration.MULE_FLOW_CLAMP_DEFAULT_VALUE, 
	      "Metric clamp for number of Mule Flow metrics", 
	      "", 
	      true, 
	      true, 
	      fAgent.IAgent_getModuleFeedback(), 
	      module, 
	      fAgent.IAgent_getStringLocalizer())
	    {
	      public void set(Object newValue)
	      {
	       MuleFlowClampConfiguration.setClampValue(((Integer)newValue).intValue());
	      }
	    };
	    configManager.add(muleFlowClampProperty, true);
	  }
  
	/**
	 * This method checks for certain conditions in addition to checking the flowname clamp.
	 * It returns the flow name if all the conditions are met; otherwise it returns "Default"
	 * @param flowName
	 * @param data
	 * @return the flow name to report
	 */
	public static String buildMetricClampValidation(String flowName, InvocationData data)
	{
		String resultFlowName = flowName;
        String key = "";
        
    	try
    	{
    		if(flowName == null)
    			return DEFAULT_FLOW_NAME;
    		
    		if(getFlowNameCache().containsKey(resultFlowName))
    		{
    			return resultFlowName;
    		}
    		else
    		{
    			if(checkClamp())
    			{
    	          key = flowNames.putIfAbsent(resultFlowName, "");
    	          
    	          if(key != null)
    	        	  fFlowCounter.prev();
        		}
    			  else
    			  {
    				data.put("Actual Flow Name", flowName);
    				return DEFAULT_FLOW_NAME;
    			  }
        	}
        	
      }
      catch(Exception e)
      {
        //Ignore this - just continue
      }
    	
    	return resultFlowName;
	}
	
    private static boolean checkClamp() {
	      int clampValue = MuleFlowClampConfiguration.getClampValue();
		  if(clampValue >= 0)
		  {
	        int operationCount = fFlowCounter.next();
	        if (operationCount >= clampValue)
	        {
	          if (operationCount == clampValue)
	          {
	            fAgent.IAgent_getModuleFeedback().warn(
	              module,
	              new StringBuilder().append("Mule Flow metric clamp of ")
	              .append(clampValue)
	              .append(" reached, metrics for new flows will not be created.")
	              .append(" All new flows will be reported under default node. If you wish to increase the clamp value, change the property -")
	              .append(MuleFlowClampConfiguration.MULE_FLOW_CLAMP_HOT_PROPERTY_KEY).toString());            
	            return true;
	          }
	          fFlowCounter.prev();
	          return false;
	        }
	    }
		else
			return true;
		return true;
	}
}
