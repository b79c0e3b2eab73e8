/*
 * Limits how many distinct Mule processor names get their own metric, using a hot-reloadable clamp
 * property. `init` must run first: it stores the agent, takes the agent's guaranteed counter and
 * registers the property, whose `set` updates `clampValue`. `buildMetricClampValidation` returns a
 * name already in the cache unchanged. For a new name it asks `checkClamp` for a counter slot,
 * then either caches the name or substitutes the default name. The cache and counter are static
 * and shared by all callers.
 */
package com.dorratra.extensions.mule.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <pre>
 * This class will be used to retrieve information about the Mule metrics clamping configuration.
 * 
 * The processorNames will be put at top level and are needed to synchromize 
 * across the Processor related traces
 * 
 */
public class MuleProcessorClampConfiguration 
{
    public static final String MULE_PROCESSOR_CLAMP_PROPERTY = "introscope.agent.mule.processor.clamp";
    public static final int MULE_PROCESSOR_CLAMP_DEFAULT_VALUE = 20;
    /**
     * Metric name returned in place of any new processor name refused by the clamp.
     */
    protected static final String DEFAULT_PROCESSOR_NAME = "Mule|Processor|DefaultProcessors";
    
    /**
     * Keys are the processor names allowed their own metric. This class stores only empty strings
     * as values, so only key presence matters.
     */
    protected static final ConcurrentMap<String,String> processorNames = new ConcurrentHashMap<String,String>();
    
    private static Module module = new Module("MuleESB");
    private static IAgent fAgent;
    private static boolean initialized = false;
    /**
     * Stays 0 until the hot property's `set` callback assigns a value.
     */
    private static int clampValue;
    private static IGuaranteedCounter fProcessorCounter;
        
    /** Utility class, nothing to instantiate here */
    private MuleProcessorClampConfiguration(){  }
    
    public static int getClampValue()
    {
        return clampValue;
    }

    public static void setClampValue(int newClampValue)
    {
        clampValue = newClampValue;
        // Dereferences `fAgent`, so this fails if `init` has not run yet.
        if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module))
            fAgent.IAgent_getModuleFeedback().debug(module, new StringBuilder("Mule Processor metric clamp value set at: ").append(clampValue).toString() );
    }

    public static ConcurrentMap<String,String> getProcessorNameCache()
    {   
        return processorNames;
    }
    
    public static void init(IAgent agent) 
    {
        // The agent reference is replaced on every call, but the counter and property are set up
        // only on the first call.
        fAgent = agent;
        if (!initialized)
        {
            // don't initialize this twice
        	fProcessorCounter = agent.IAgent_getGuaranteedCounter();
        	MuleProcessorClampConfiguration.initialize();
            initialized = true;
        }
    }    
    
  	private static void initialize()
	{	
	    ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

	    IntegerConfigurationProperty muleProcessorClampProperty = new IntegerConfigurationProperty(
	     			MULE_PROCESSOR_CLAMP_PROPERTY, 
	     			MULE_PROCESSOR_CLAMP_DEFAULT_VALUE,
	     			"Metric clamp for number of Mule Processor metrics",
	     			"",
	     			true, 
	    	        true, 
	    			fAgent.IAgent_getModuleFeedback(),
	    			module,
	    			fAgent.IAgent_getStringLocalizer()) 
		{
                public void set(Object newValue) 
                {
                	// Callback from the configuration manager when the property changes,
                	// forwarding the new integer into `clampValue`.
                	MuleProcessorClampConfiguration.setClampValue(((Integer)newValue).intValue());
                }             
		};
		
		configManager.add(muleProcessorClampProperty, true);
	}
	
	public static String buildMetricClampValidation(String processorName, InvocationData data)
    {
		String resultProcessorName = processorName;
		String key = "";
			
		try {	    
            // Names already cached skip the counter, so repeat invocations of the same processor
            // never use up clamp slots.
            if (getProcessorNameCache().containsKey(resultProcessorName))
            	return resultProcessorName;
		            
            if (!checkClamp())
            {
            	// Keeps the real processor name in the invocation data under "Actual Path" while
            	// the metric is reported under the default node.
            	data.put("Actual Path", processorName);
            	return DEFAULT_PROCESSOR_NAME;
            }
            
            //we reached here because we are allowed to add another metric
            key = getProcessorNameCache().putIfAbsent(resultProcessorName, "");
            // A non-null result means another thread cached this name after the `containsKey`
            // check and already counted it. The slot taken here is given back so the name is
            // counted once.
            if (key != null) 
            {            	
            	fProcessorCounter.prev();
            }
            
            return resultProcessorName;
            
		} catch (Exception e) {
			//consume
		}

        // Reached only when an exception was swallowed; the name is then returned without
        // clamping.
        return resultProcessorName;
    }
    
    //check if we are allowed to create another metric
	private static boolean checkClamp()
	{
		int clampValue = getClampValue();
		
		// A negative clamp turns clamping off, and every name is allowed.
		if (clampValue >= 0)
		{
			int operationCount = fProcessorCounter.next();
			
	        if (operationCount >= clampValue) 
	        {
	        	// When the counter value equals the clamp, the warning is logged once and the name
	        	// is still allowed. Above the clamp the increment is undone so the counter does
	        	// not keep climbing.
	        	if (operationCount == clampValue)
	        	{
	        		// only log the message the first time we hit the clamp
	        		String message = "Mule Processor metric clamp of " + clampValue +
                            " reached, metrics for new processors will not be created." +
                            " All new processors will be reported under default node. If you wish to increase the clamp value, change the property -" +
                            MULE_PROCESSOR_CLAMP_PROPERTY;           
	        		fAgent.IAgent_getModuleFeedback().warn(module, message);
	        		return true;
	        	}
	        	else
	        	{
	        		fProcessorCounter.prev();
	        		return false;
	        	}
	        }
		}
		
		return true;
	}
}
