/*
 * Counts requests and exception-marked violations of the Client ID Enforcement policy per Mule
 * flow as agent metrics. On start, each traced call resolves the flow name, either from
 * MuleFlowNameStore or from the MuleEvent in parameter 0. It stores that name for later lookups,
 * passes it through MuleFlowClampConfiguration and increments a per-flow request counter. On
 * finish, only calls that threw repeat that lookup, add a violation and decrement the flow's
 * active-instance gauge. Any Exception in either step is logged, not rethrown.
 */
package com.dorratra.extensions.mule.gateway;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtilityService;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class captures metrics pertaining to ClientIdEnforcement policy
 * 
 */
public class MuleClientIDEnforcementPolicyTracer extends ASingleInstanceTracerFactoryHC {
   /**
    * Feedback module that tags every error and debug message this tracer logs.
    */
   private Module              module     = new Module("MuleAPIGateway");

   public MuleClientIDEnforcementPolicyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object attachedMetaData) {
      super(agent, parameters, probeId, attachedMetaData);
   }

   protected void doOnAbortedTransactionEndTrace(int invocationKey, IStackElement currentStackElement) {
   }

   /**
    * Runs on entry to the traced method; the try block means an Exception raised while monitoring
    * is logged instead of propagating into the instrumented call.
    */
   @Override
   public void ITracer_startTrace(int invocationKey, InvocationData invocationData) {
      try {

         // A name already held in MuleFlowNameStore wins, and the event is only inspected when the
         // store returns null.
         String flow = MuleFlowNameStore.getFlowName();
         if ( flow == null ) {
            // get first parameter - the MuleEvent object
            Object muleEvent = invocationData.getInvocationParameterAsObject( 0 );

            // get Flow information from event
            flow = MuleUtils.extractFlowFromEvent( muleEvent, invocationData, getModuleFeedback() );
            // Stored so the finish step, and the IP Filter tracer that reads the same store, can
            // reuse the name without inspecting the event again.
            MuleFlowNameStore.storeFlowName( flow );
         }

         // The clamped value returned here, not the raw name, becomes the flow segment of the
         // metric path.
         flow = MuleFlowClampConfiguration.buildMetricClampValidation( flow, invocationData );

         // For flow "orders" this builds "Mule|Flows|orders|Policies|", then the
         // CLIENT_ID_ENFORCEMENT_POLICY constant, then ":Requests Per Interval".
         String metricBuffer = "Mule|Flows|" + flow + "|Policies|";
         metricBuffer += MuleGatewayConstants.CLIENT_ID_ENFORCEMENT_POLICY;
         metricBuffer += ":Requests Per Interval";
         
         this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( metricBuffer ).ILongIntervalCounterDataAccumulator_addSingleIncident(); // returns void
      } catch ( Exception e ) {
         this.getAgent().IAgent_getModuleFeedback().error( module, "Error monitoring Client ID Enforcement policy: " + e.getMessage() );
         // The stack trace is only logged when debug is enabled for this module; the error line
         // above carries just the message.
         if ( this.getAgent().IAgent_getModuleFeedback().isDebugEnabled( module ) ) {
            this.getAgent().IAgent_getModuleFeedback().debug( module, e.getMessage(), e );
         }
      }
   }

   /**
    * A thrown exception from the traced method counts as a violation; a normal return records
    * nothing.
    */
   @Override
   public void ITracer_finishTrace(int invocationKey, InvocationData invocationData) {
      try {
         // check for exception
         if ( invocationData.hasInvocationThrownException() ) {
            String flow = MuleFlowNameStore.getFlowName();
            if ( flow == null ) {
               // get MuleEvent from first parameter
               Object muleEvent = invocationData.getInvocationParameterAsObject( 0 );

               // get Flow information from event
               flow = MuleUtils.extractFlowFromEvent( muleEvent, invocationData, getModuleFeedback() );
               MuleFlowNameStore.storeFlowName( flow );
            }
            flow = MuleFlowClampConfiguration.buildMetricClampValidation( flow, invocationData );

            String metricBuffer = "Mule|Flows|" + flow + "|Policies|";
            metricBuffer += MuleGatewayConstants.CLIENT_ID_ENFORCEMENT_POLICY;
            metricBuffer += ":Violations Per Interval";
            
            this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( metricBuffer ).ILongIntervalCounterDataAccumulator_addSingleIncident(); // returns void
            // Decrements the gauge named MULE_METRIC_BUILDER_FLOWS plus the clamped flow and
            // ":Active Flow Instances"; this happens only on the exception path.
            getAgent().IAgent_getDataAccumulatorFactory()
                  .safeGetIntegerFluctuatingCounterDataAccumulator(
                        MuleGatewayConstants.MULE_METRIC_BUILDER_FLOWS + flow + ":Active Flow Instances")
                  .IIntegerFluctuatingCounterDataAccumulator_decrement();
         }

      } catch ( Exception e ) {
         this.getAgent().IAgent_getModuleFeedback().error( module, "Error monitoring Client ID Enforcement policy: " + e.getMessage() );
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
