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
 * The flowNames will be put at top level and are needed to synchromize
 * across the Flow related traces
 *
 */
public class MuleFlowClampConfiguration {

    public static final String MULE_FLOW_CLAMP_HOT_PROPERTY_KEY = "introscope.agent.mule.flow.clamp";
    public static final int MULE_FLOW_CLAMP_DEFAULT_VALUE = 80;
    public static final String DEFAULT_FLOW_NAME = "Default";

    /**
     * Used as a concurrent set of flow names admitted under the clamp. The values are always "".
     * Only the keys matter.
     */
    protected static final ConcurrentMap<String, String> flowNames = new ConcurrentHashMap<String, String>();

	private static Module module = new Module("MuleESB");	
	
    private static IAgent fAgent;
    private static boolean initialized = false;
    
    private static int clampValue;
    private static IGuaranteedCounter fFlowCounter;

    /** Utility class, nothing to instantiate here */
    private MuleFlowClampConfiguration() {

    }

	public static int getClampValue() {
		return clampValue;
	}
	
	/**
	 * Needs fAgent, so init must have run before this is called. Otherwise the debug check throws
	 * a NullPointerException.
	 */
	public static void setClampValue(int newClampValue) {
		clampValue = newClampValue;
		if(fAgent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
			fAgent.IAgent_getModuleFeedback().debug(module, "Mule Flow metric clamp value set at: " + clampValue);
		}
	}
	
	public static ConcurrentMap<String, String> getFlowNameCache(){
		return flowNames;
	} 
	
    /**
     * Initializes the hot property
     * @param agent
     */
    public static void init(IAgent agent) {
    	// fAgent is replaced on every call. The counter and the hot property are set up only on
    	// the first call.
    	fAgent = agent;
        if (!initialized) {
            // don't initialize this twice
            fFlowCounter = agent.IAgent_getGuaranteedCounter();
            initialize();
            initialized = true;
        }
    }

    private static void initialize() {

        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

        IntegerConfigurationProperty muleFlowClampProperty = new IntegerConfigurationProperty(MULE_FLOW_CLAMP_HOT_PROPERTY_KEY,
        		MULE_FLOW_CLAMP_DEFAULT_VALUE, "Metric clamp for number of Mule Flow metrics", "", true, true,
        		fAgent.IAgent_getModuleFeedback(), module, fAgent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
            	// Called whenever the hot property changes. The value is cast to Integer, so a
            	// non-Integer value throws here.
            	MuleFlowClampConfiguration.setClampValue(((Integer) newValue).intValue());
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
    public static String buildMetricClampValidation(String flowName, InvocationData data) {
    	// Rules: a null name gives "Default". A name already cached is returned as is. When the
    	// clamp is reached, the real name is stored in data under "Actual Flow Name" and "Default"
    	// is returned. Otherwise the name is cached and returned. Any exception returns the given
    	// name unchanged.
    	String resultFlowName = flowName;
    	String key = "";
    	try {
    		if(flowName == null)
    			return DEFAULT_FLOW_NAME;
    		
    		if(getFlowNameCache().containsKey(resultFlowName)) { 
    			return resultFlowName;
    		}
    		if(!checkClamp()) {
    			data.put("Actual Flow Name", flowName);
    			return DEFAULT_FLOW_NAME;
    		} 
    		//we reached here because we are allowed to add another metric
    		key = getFlowNameCache().putIfAbsent(resultFlowName, "");
            // A non-null result means another thread cached the same name after the containsKey
            // check. The slot reserved by checkClamp is given back, so the counter keeps matching
            // the number of distinct names.
            if(key != null) {
            	fFlowCounter.prev();
            }
    		return resultFlowName;
    	} catch (Exception e) {
    		return resultFlowName;
    	}
    }
    
	
    //check if we are allowed to create another metric
    private static boolean checkClamp() {
        // A negative clamp turns the limit off. Each call reserves one slot with next(). The call
        // that returns exactly clampValue is still admitted and logs the warning once. Later calls
        // undo their increment and are refused, so the counter stays at the clamp. If the clamp is
        // lowered below the current count at runtime, the equality is never met: no warning is
        // logged and every new name is refused.
        int clampValue = getClampValue();
        if (clampValue >= 0) {
            int operationCount = fFlowCounter.next();
            if (operationCount >= clampValue) {
                if (operationCount == clampValue) {
                    // only log the message the first time we hit the clamp
                    fAgent.IAgent_getModuleFeedback().warn(module,
                            "Mule Flow metric clamp of " + clampValue + " reached, metrics for new flows will not be created." + 
                            " All new flows will be reported under default node. If you wish to increase the clamp value, change the property -" + MULE_FLOW_CLAMP_HOT_PROPERTY_KEY);
                    return true;
                } else {
                    fFlowCounter.prev();
                    return false;
                }
            }
        }
   		return true;
    }
}
