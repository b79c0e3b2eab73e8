package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <b>
 * This class acts as a repository for the Work object, and its correlation.<br/>
 * The MuleWorkRunTracer will retrieve the correlation that may be bound
 * to the work object and will thread that correlation under the Work Run Invocation.
 * </b>
 */
public class MuleWorkManager {
    
    /**
     * Active work atomic metric
     */
    private static  final String MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS = "Mule|Work Processing:Active Work Items";
    
    /**
     * Module
     */
    private static Module module = new Module("MuleESB");

    /**
     * Map to store work objects and the correlation these were initiated with 
     */
    private static ConcurrentMap<Object, MuleWorkContainer> workObjects = new ConcurrentHashMap<Object, MuleWorkContainer>();
    
    /**
     * Worker count checked against the thread clamp
     */
    private static AtomicLong workersCount = new AtomicLong(0);
    
    /**
     * Private constructor -- pre-empt callers
     */
    private MuleWorkManager() {
        //prevent auto generation of a default constructor
    }
    
    /**
     * Method stores that work object with its correlation
     * 
     * @param agent
     * @param workContainer
     */
    public static void registerWork(IAgent agent, MuleWorkContainer workContainer) {
        Object workerItem = workContainer.getWork();
        if (agent.IAgent_getModuleFeedback().isTraceEnabled(module)) {
            agent.IAgent_getModuleFeedback().trace(module, "MuleWorkManager.registerWork() called, worker = " + workerItem + ", workStore = " + workContainer + " Metric Clamp count = "
                    + workersCount.get());
        }        
        if (workersCount.get() <= MuleUtilityService.getThreadClampValue()) {
            if (workObjects.put(workerItem, workContainer) != null) {
                workersCount.getAndIncrement();
            }
        } else {
            if (agent.IAgent_getModuleFeedback().isTraceEnabled(module)) {
                agent.IAgent_getModuleFeedback().trace(module, "MuleWorkManager.registerWork() called, worker = " + workerItem + ", workStore = " + workContainer);
                agent.IAgent_getModuleFeedback().trace(module, "MuleWorkManager.registerWork() -- Metric Clamp reached for thread count" + workersCount.get());
            }
        }
        agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS).IIntegerFluctuatingCounterDataAccumulator_increment();
    }
    
    /**
     * Method retrieves and removes a previously stored correlation on this object
     * 
     * @param workObject
     * @param agent
     * @return MuleWorkContainer
     */
    public static MuleWorkContainer retrieveCorrelationInformation(Object workObject, IAgent agent) {
        //this is the correlation identification
        MuleWorkContainer workContainer = workObjects.remove(workObject);
        if (workContainer != null) {
            agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS).IIntegerFluctuatingCounterDataAccumulator_decrement();
        }
        return workContainer;
    }

}
