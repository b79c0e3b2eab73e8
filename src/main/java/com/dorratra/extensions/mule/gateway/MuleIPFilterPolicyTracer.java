/*
 * Counts requests and failures of the IP Filter policy per Mule flow, naming each metric after the
 * runtime simple class name of the probed class. Start and finish resolve the flow the same way.
 * They use MuleFlowNameStore first; otherwise they take the bracketed part of the work manager's
 * name field, reached by reflection from the MuleMessage in parameter 0, and fall back to
 * "default". The result is stored back and clamped. Start counts a request on every call, while
 * finish counts a violation only when the traced method returned false. Any Exception is logged,
 * not rethrown.
 */
package com.dorratra.extensions.mule.gateway;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class captures metrics pertaining to the IP Filter policy
 * 
 */
public class MuleIPFilterPolicyTracer extends ASingleInstanceTracerFactoryHC {
   /**
    * Feedback module that tags every error and debug message this tracer logs.
    */
   private Module module = new Module("MuleAPIGateway");

   public MuleIPFilterPolicyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object attachedMetaData) {
      super(agent, parameters, probeId, attachedMetaData);
   }

   protected void doOnAbortedTransactionEndTrace(int invocationKey, IStackElement currentStackElement) {
   }

   @Override
   public void ITracer_startTrace(int invocationKey, InvocationData invocationData) {
      // Flow used whenever the work manager name cannot be read; that value is also written to
      // MuleFlowNameStore.
      String flow = "default";
      // The policy name is the probe's runtime simple class name, so each probed class gets its
      // own metric segment.
      try {
         // get policy name
         String policyName = invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();

         String apiName = MuleFlowNameStore.getFlowName();
         if ( apiName == null ) {
            // Workaround: pull the flow name from the message's
            // muleContext.workManager.name field
            // get MuleMessage from first parameter
            Object muleMessage = invocationData.getInvocationParameterAsObject( 0 );

            // get workManager from MuleMessage object in order to get flow name
            Object muleContext = ReflectionUtils.invokeMethodOnObject( muleMessage, "getMuleContext", true, getModuleFeedback() );
            // Each reflective step may yield null, which ends the walk and leaves flow as
            // "default".
            if ( muleContext != null ) {
               Object workManager = ReflectionUtils.invokeMethodOnObject( muleContext, "getWorkManager", true, getModuleFeedback() );
               if ( workManager != null ) {
                  String workManagerName = (String) ReflectionUtils.getFieldValueOfObject( workManager.getClass(), workManager, "name" );

                  // the flow name is the part between the square brackets
                  if ( workManagerName != null && !StringUtils.isEmpty( workManagerName ) ) {
                     // For the name "pool[orders-flow].worker", splitting on "[" and taking index
                     // 1 gives "orders-flow].worker", and splitting that on "]" and taking index 0
                     // gives "orders-flow". A name without "[" yields a one-element array, so
                     // index 1 throws and the catch below logs it with no request counted.
                     flow = workManagerName.split( "\\[" )[1].split( "\\]" )[0];
                  }
               }
            }
            // Whatever was resolved, including "default", is stored so later calls reuse it
            // instead of repeating the reflection.
            MuleFlowNameStore.storeFlowName( flow );
         } else {
            flow = apiName;
         }

         // The clamped value returned here, not the raw name, becomes the flow segment of the
         // metric path.
         flow = MuleFlowClampConfiguration.buildMetricClampValidation( flow, invocationData );

         // For flow "orders" and policy class "Filter" this builds
         // "Mule|Flows|orders|Policies|Filter:Requests Per Interval".
         String metricBuffer = "Mule|Flows|" + flow + "|Policies|";
         metricBuffer += policyName;
         metricBuffer += ":Requests Per Interval";

         this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( metricBuffer ).ILongIntervalCounterDataAccumulator_addSingleIncident(); // returns void
      } catch ( Exception e ) {
         this.getAgent().IAgent_getModuleFeedback().error( module, "Error monitoring IP Filter policy: " + e.getMessage() );
         if ( this.getAgent().IAgent_getModuleFeedback().isDebugEnabled( module ) ) {
            this.getAgent().IAgent_getModuleFeedback().debug( module, e.getMessage(), e );
         }
      }
   }

   /**
    * Runs when the traced method returns and reads its Boolean return value; only false leads to a
    * recorded violation.
    */
   @Override
   public void ITracer_finishTrace(int invocationKey, InvocationData invocationData) {
      String flow = "default";
      try {
         Boolean policySucceeded = (Boolean) invocationData.getInvocationReturnValueAsObject();

         // check for IP Filter failure
         if ( !policySucceeded ) {
            // get policy name
            String policyName = invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();

            // Repeats the lookup from ITracer_startTrace, so a violation lands under the same path
            // as its requests whenever the store returns the same name.
            String apiName = MuleFlowNameStore.getFlowName();
            if ( apiName == null ) {
               // Workaround: pull the flow name from the message's
               // muleContext.workManager.name field
               // get MuleMessage from first parameter
               Object muleMessage = invocationData.getInvocationParameterAsObject( 0 );

               // get workManager from MuleMessage object in order to get flow name
               Object muleContext = ReflectionUtils.invokeMethodOnObject( muleMessage, "getMuleContext", true, getModuleFeedback() );
               if ( muleContext != null ) {
                  Object workManager = ReflectionUtils.invokeMethodOnObject( muleContext, "getWorkManager", true, getModuleFeedback() );
                  if ( workManager != null ) {
                     String workManagerName = (String) ReflectionUtils.getFieldValueOfObject( workManager.getClass(), workManager, "name" );

                     if ( workManagerName != null && !StringUtils.isEmpty( workManagerName ) ) {
                        flow = workManagerName.split( "\\[" )[1].split( "\\]" )[0];
                     }
                  }
               }
               MuleFlowNameStore.storeFlowName( flow );
            } else {
               flow = apiName;
            }
            flow = MuleFlowClampConfiguration.buildMetricClampValidation( flow, invocationData );

            // Same path shape as at start, but ending in ":Violations Per Interval".
            String metricBuffer = "Mule|Flows|" + flow + "|Policies|";
            metricBuffer += policyName;
            metricBuffer += ":Violations Per Interval";

            // Unlike the Client ID Enforcement tracer, this tracer does not change any
            // active-instance gauge on failure.
            this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( metricBuffer ).ILongIntervalCounterDataAccumulator_addSingleIncident(); // returns void
         }

      } catch ( Exception e ) {
         this.getAgent().IAgent_getModuleFeedback().error( module, "Error monitoring IP Filter policy: " + e.getMessage() );
         if ( this.getAgent().IAgent_getModuleFeedback().isDebugEnabled( module ) ) {
            this.getAgent().IAgent_getModuleFeedback().debug( module, e.getMessage(), e );
         }
      }
   }

   // The following methods are empty implementations available should they be
   // needed.

   public void doOnStartTrace(int invocationKey, IStackElement currentStackElement, ITransactionElement currentTransaction) {
   }

   public void doOnEndTrace(int invocationKey, IStackElement currentStackElement, ITransactionElement currentTransaction) {
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
      return ReentrancyLevel.kNone;
   }

   /**
    * The tracer reports itself shut off whenever MuleUtilityService says API Gateway monitoring is
    * disabled.
    */
   @Override
   public boolean ITracerFactory_isShutoff() {
      return !MuleUtilityService.enableMuleAPIGateway();
   }

}
