package com.dorratra.extensions.mule.correlation;

import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Correlation Utility which keeps track of the work object state as it executes in separate transaction traces before 
 * looping back in the same thread. 
 * 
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
	private static final String MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS = "Mule|Work Processing:Active Work Items";
	
	/**
	 * Module
	 */
	private static  Module module = new Module("MuleESB");
	/**
	 * Map to store work objects and the correlation these were initiated with 
	 */
	private static ConcurrentMap<String, SoftReference<MuleWorkContainer>> workObjects = new ConcurrentHashMap<String, SoftReference<MuleWorkContainer>>(); // this is the map holding cross-tracer-data
	
	// counter checked against the thread clamp value; once it is exceeded no further work objects are registered
	public static final int DELAY = 300;
	/**
	 * Worker count checked against the thread clamp
	 */
	private static AtomicLong workersCount = new AtomicLong(0);
	/**
	 * When bounded work objects are enabled, this starts a single-thread scheduler that
	 * periodically trims the work map with clearMap. Each call starts another scheduler.
	 */
	public static void monitorMapSize(final IAgent agent)
	{
		if(MuleUtilityService.isBoundedWorkObjectsEnabled()){
			final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					// Daemon threads do not keep the JVM from exiting.
					t.setDaemon(true);
					return t;
				}
			});
			// The first run happens one period after scheduling and then repeats every period, in
			// seconds. The map is only cleared when Mule 3 is detected.
			scheduledExecutorService.scheduleAtFixedRate(new Runnable(){
				public void run(){
					if(MuleUtils.isIsMule3())
						clearMap(agent);
				}
			}, MuleUtilityService.getBoundedWorkObjectsFrequency(), MuleUtilityService.getBoundedWorkObjectsFrequency(), TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Private constructor -- pre-empt callers
	 */
	private MuleWorkManager() {
		//prevent auto generation of a default constructor
		super();
	}
	
	/**
	 * Method stores that work object with its correlation
	 * 
	 * @param agent
	 * @param workContainer
	 */
	public static void registerWork(IAgent agent, MuleWorkContainer workContainer) {
	    String workerItemHash = workContainer.getWorkHash();
		
	    if(agent.IAgent_getModuleFeedback().isTraceEnabled(module))
	    	agent.IAgent_getModuleFeedback().trace(module, new StringBuilder("MuleWorkManager.registerWork() called, worker = ").append(workerItemHash).append(", workStore = ").append(workContainer).append(" Metric Clamp count = ").append(workersCount.get()).toString());

		// The test is <=, so registration goes on while the count is at or below the clamp. With a
		// clamp of 100, counts 0 through 100 are accepted, which allows up to 101 entries. Past
		// that, new work is not correlated.
		if(workersCount.get() <= MuleUtilityService.getThreadClampValue()) {
			
			// A non-null previous value means the key was already present. The older container is
			// replaced and the counter is left alone, so the count keeps tracking the number of
			// map entries.
			if (workObjects.put(workerItemHash, new SoftReference<MuleWorkContainer>(workContainer)) != null) {
				if(agent.IAgent_getModuleFeedback().isTraceEnabled(module))
					agent.IAgent_getModuleFeedback().trace(module,"Hashcode Collision");
			} else {
				workersCount.getAndIncrement();
				agent.IAgent_getDataAccumulatorFactory()
	             .safeGetIntegerFluctuatingCounterDataAccumulator(MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS)
	             .IIntegerFluctuatingCounterDataAccumulator_increment();
			}
		} else {
			if(agent.IAgent_getModuleFeedback().isTraceEnabled(module))
		    	agent.IAgent_getModuleFeedback().trace(module, new StringBuilder("MuleWorkManager.registerWork() called, worker = ").append(workerItemHash).append(", workStore = ").append(workContainer).toString());
			if(agent.IAgent_getModuleFeedback().isTraceEnabled(module))
		    	agent.IAgent_getModuleFeedback().trace(module, new StringBuilder("MuleWorkManager.registerWork() -- Metric Clamp reached for thread count").append(workersCount.get()).toString());
		}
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
		SoftReference ref = workObjects.remove(getWorkerHash(workObject));
		// A soft reference may already have been cleared by the garbage collector, so a present
		// key can still yield null. The counter and gauge are still decremented because an entry
		// was removed.
		MuleWorkContainer workContainer = (ref!=null?(MuleWorkContainer) ref.get() : null);
		if ( ref != null ){
			workersCount.getAndDecrement();
			agent.IAgent_getDataAccumulatorFactory()
                 .safeGetIntegerFluctuatingCounterDataAccumulator(MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS)
                 .IIntegerFluctuatingCounterDataAccumulator_decrement();		
		}
		return workContainer; 
	}

	/**
	 * This only runs while the map is larger than the configured limit. It drops entries whose
	 * container has been collected or whose start time is older than the configured period.
	 */
	private static void clearMap(IAgent agent){
		if(workObjects.size() > MuleUtilityService.getBoundedWorkObjectsLimit() ) {
			long delCount=0; //for agent trace log
			if(agent.IAgent_getModuleFeedback().isTraceEnabled(module))
					agent.IAgent_getModuleFeedback().trace(module,
							new StringBuilder("WorkObjects Map clearing started map size is= ").append(workObjects.size()).toString());

			// The period is in seconds. With a period of 60, entries started more than 60000 ms
			// before now are removed.
			long refTime = System.currentTimeMillis() - MuleUtilityService.getBoundedWorkObjectsPeriod()*1000;

			Set<Map.Entry<String,SoftReference<MuleWorkContainer>>> setOfEntries = workObjects.entrySet();
			Iterator<Map.Entry<String,SoftReference<MuleWorkContainer>>> iterator = setOfEntries.iterator();
			while (iterator.hasNext() ) 
			{
				Map.Entry<String,SoftReference<MuleWorkContainer>> entry = iterator.next();

				MuleWorkContainer workContainer = (entry.getValue()==null) ? null : entry.getValue().get();
				if (  (workContainer == null)||(workContainer.getStartTime() < refTime ))
				{
					// Removing through the iterator of a ConcurrentHashMap throws no
					// ConcurrentModificationException, so registration and retrieval can go on
					// during the sweep.
					iterator.remove();
					delCount++;
					workersCount.getAndDecrement();
					agent.IAgent_getDataAccumulatorFactory()
		                 .safeGetIntegerFluctuatingCounterDataAccumulator(MULE_WORK_PROCESSING_ACTIVE_WORK_ITEMS)
		                 .IIntegerFluctuatingCounterDataAccumulator_decrement();
				}
			}
			if(agent.IAgent_getModuleFeedback().isTraceEnabled(module))	agent.IAgent_getModuleFeedback().trace(module,
					new StringBuilder("clearMap deleted ").append(delCount).append(" entries ").toString());
		} 
	}   
	/**
	 * The key is the class name, "@" and the hex hashCode, for example
	 * "com.example.Work@1b6d3586". A null work object yields an empty key. Distinct objects with
	 * equal class and hashCode share a key, which registerWork reports as a collision.
	 */
	public static String getWorkerHash(Object workerItem) {
		return ((workerItem==null)?"":new StringBuilder(workerItem.getClass().getName()).append("@").append(Integer.toHexString(workerItem.hashCode())).toString()) ;
	}
}
