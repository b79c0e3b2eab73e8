/*
 * Holds one flow name per thread in a ThreadLocal that starts as null; storing, reading and
 * clearing touch only the calling thread's value.
 */
package com.dorratra.extensions.mule.util;

public class MuleFlowNameStore {

    private static ThreadLocal<String> flowName = new ThreadLocal<String>(){
        @Override 
        protected String initialValue() {
            return null;
        }
    };
    
    public static void storeFlowName(String flow){
        flowName.set(flow);
    }
    
    public static String getFlowName(){
        return flowName.get();
    }
    
    public static void clearFlowName() {
    	flowName.remove();
    }
}
