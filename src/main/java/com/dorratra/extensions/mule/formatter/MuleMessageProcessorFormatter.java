/*
 * Turns metric name templates for Mule message processors into concrete names by filling the
 * {flow}, {category} and {processor} placeholders. When the class loads, a static block fills
 * processorNames, which maps Mule class and interface names to a category label.
 * replaceCategoryName matches the invoked processor against those entries by assignability and
 * caches the matched key for each runtime class in processorClasses. The flow name comes from
 * MuleFlowNameStore when it is set; otherwise it is read from the first invocation argument and
 * stored back for later calls. Flow and processor values go through clamp validation, and the
 * constructor initialises the processor clamp configuration.
 */
package com.dorratra.extensions.mule.formatter;

import com.dorratra.extensions.mule.util.MuleFlowClampConfiguration;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleProcessorClampConfiguration;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MuleMessageProcessorFormatter implements INameFormatter {

    private static final String SECURITY = "Security";
    private static final String CONTINUATION = "Continuation";
    private static final String REDELIVERY = "Redelivery";
    private static final String EXCEPTION = "Exception";
    private static final String NOTIFICATION = "Notification";
    private static final String COMMUNICATION = "Communication";
    private static final String EXPRESSION_LANGUAGE = "Expression Language";
    private static final String DEVKIT = "Devkit";
    private static final String STATISTICS = "Statistics";
    private static final String MESSAGE_DISPATCHING = "Message Dispatching";
    private static final String TRANSFORMER = "Transformer";
    private static final String MESSAGE_SOURCE = "Message Source";
    private static final String PROCESSOR_CONTAINER = "Processor Container";
    private static final String LOGGING = "Logging";
    private static final String TRANSPORT = "Transport";
    private static final String ROUTING = "Routing";
    private static final String EVENT_FIRING = "Event Firing";
    private static final String DATA_MAPPER = "Data Mapper";
    private static final String BATCH_PROCESSING = "Batch Processing";
    private static final String COMPONENT = "Component";
    private static final String DEFAULT = "Default";
    private static final String CATEGORY = "{category}";
    private static final String PROCESSOR = "{processor}";
    private static final String MESSAGE_PROCESSING = "Message Processing";
    private static final String FLOW = "{flow}";
    /**
     * Category label for each Mule class or interface name. Both maps are static, so all formatter
     * instances share them, and entries whose class cannot be loaded are removed during lookup.
     */
    private static Map<String, String> processorNames =
            new ConcurrentHashMap<String, String>();

    /**
     * Cache from a processor's fully qualified runtime class name to the processorNames key it
     * matched. Only successful matches are stored, so an unmatched class is scanned again on every
     * call.
     */
    private static Map<String, String> processorClasses =
            new ConcurrentHashMap<String, String>();
    private Module module = new Module("MuleESB");
    private IAgent agent;

    static {
        initialize();
    }

    public MuleMessageProcessorFormatter(IAgent agent) {
        this.agent = agent;
        // Sets up the processor clamp configuration that replaceProcessorName relies on. It runs
        // for each new instance with the agent given here.
        MuleProcessorClampConfiguration.init(agent);
    }

    /**
     * Each helper only puts into processorNames, so a class listed twice keeps the label of the
     * last put. The call order here therefore decides such repeated entries.
     */
    private static void initialize() {
        initializeComponentProcessors();
        initializeRoutingProcessors();
        initializeLoggingProcessors();
        initializeTransportProcessors();
        initializeOtherProcessors();
    }

    /********************************************* PRIVATE METHODS
     * ***************************************************************************************************************************************************************************************************************/

    private static void initializeOtherProcessors() {
        initClassForTranslation(
                "com.mulesoft.module.batch.processor.BatchExecuteMessageProcessor",
                BATCH_PROCESSING);
        initClassForTranslation(
                "com.mulesoft.mule.module.datamapper.processors.DataMapperMessageProcessor",
                DATA_MAPPER);
        initClassForTranslation(
                "com.mulesoft.mule.tracking.event.AbstractEventNotificationFiringMessageProcessor",
                EVENT_FIRING);

        initClassForTranslation(
                "org.mule.api.processor.MessageProcessorContainer",
                PROCESSOR_CONTAINER);
        initClassForTranslation("org.mule.api.source.MessageSource",
                MESSAGE_SOURCE);

        // Because this call comes before initializeCommunicationProcessors below,
        // OutboundEndpointPropertyMessageProcessor, which both helpers list, ends up labelled
        // COMMUNICATION rather than TRANSFORMER.
        initializeTransformerProcessors();

        initClassForTranslation("org.mule.api.transport.MessageDispatcher",
                MESSAGE_DISPATCHING);
        initClassForTranslation(
                "org.mule.transport.AbstractConnector$DispatcherMessageProcessor",
                MESSAGE_DISPATCHING);
        initClassForTranslation(
                "org.mule.construct.processor.FlowConstructStatisticsMessageProcessor",
                STATISTICS);
        initClassForTranslation(
                "org.mule.devkit.processor.DevkitBasedMessageProcessor",
                DEVKIT);
        initClassForTranslation(
                "org.mule.el.ExpressionLanguageComponent",
                EXPRESSION_LANGUAGE);

        initializeCommunicationProcessors();

        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundNotificationMessageProcessor",
                NOTIFICATION);
        initClassForTranslation(
                "org.mule.exception.RedeliveryExceeded",
                EXCEPTION);
        initClassForTranslation(
                "org.mule.processor.AbstractRedeliveryPolicy",
                REDELIVERY);
        initClassForTranslation(
                "org.mule.security.oauth.callback.CallbackContinuationMessageProcessor",
                CONTINUATION);
        initClassForTranslation(
                "org.mule.security.oauth.processor.ExtractAuthorizationCodeMessageProcessor",
                SECURITY);
        initClassForTranslation(
                "org.mule.transformer.simple.CombineCollectionsTransformer",
                TRANSFORMER);
    }

    private static void initializeLoggingProcessors() {
        initClassForTranslation(
                "org.mule.api.processor.LoggerMessageProcessor",
                LOGGING);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundLoggingMessageProcessor",
                LOGGING);
    }

    /********************************************* TRANSLATION MAPS INITIALIZATION
     * ***************************************************************************************************************************************************************************************************************/

    private static void initializeComponentProcessors() {
        initClassForTranslation("org.mule.api.component.Component",
                COMPONENT);
        initClassForTranslation("org.mule.api.component.Component",
                COMPONENT);
        initClassForTranslation("org.mule.processor.InvokerMessageProcessor",
                COMPONENT);
    }

    private static void initializeTransformerProcessors() {
        initClassForTranslation("org.mule.api.transformer.Transformer",
                TRANSFORMER);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundEndpointPropertyMessageProcessor",
                TRANSFORMER);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundRootMessageIdPropertyMessageProcessor",
                TRANSFORMER);
    }

    private static void initializeTransportProcessors() {
        initClassForTranslation(
                "org.mule.api.endpoint.OutboundEndpoint",
                TRANSPORT);
        initClassForTranslation(
                "org.mule.module.ws.construct.WSProxy$AbstractProxyRequestProcessor",
                TRANSPORT);
        initClassForTranslation(
                "org.mule.module.ws.consumer.WSConsumer",
                TRANSPORT);
        initClassForTranslation(
                "org.mule.security.oauth.DefaultHttpCallback$FlowRefMessageProcessor",
                TRANSPORT);
        initClassForTranslation(
                "org.mule.transport.http.components.StaticResourceMessageProcessor",
                TRANSPORT);
    }

    private static void initializeRoutingProcessors() {
        initClassForTranslation(
                "org.mule.api.component.InterfaceBinding",
                ROUTING);
        initClassForTranslation(
                "org.mule.api.processor.MessageRouter",
                ROUTING);
        initClassForTranslation(
                "org.mule.routing.DynamicAll",
                ROUTING);
        initClassForTranslation(
                "org.mule.routing.DynamicFirstSuccessful",
                ROUTING);
        initClassForTranslation(
                "org.mule.routing.Foreach",
                ROUTING);
        initClassForTranslation(
                "org.mule.api.routing.MatchingRouter",
                ROUTING);
        initClassForTranslation(
                "org.mule.api.routing.OutboundRouterCatchAllStrategy",
                ROUTING);
        initClassForTranslation(
                "org.mule.api.routing.SelectiveRouter",
                ROUTING);
    }

    private static void initializeCommunicationProcessors() {

        initClassForTranslation(
                "org.mule.endpoint.inbound.InboundEndpointMimeTypeCheckingMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.endpoint.inbound.InboundEndpointPropertyMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.endpoint.inbound.InboundExceptionDetailsMessageProcessor",
                COMMUNICATION);
        // This entry sits among the communication processors but is labelled LOGGING. The label
        // argument, not the helper it appears in, decides the category.
        initClassForTranslation(
                "org.mule.endpoint.inbound.InboundLoggingMessageProcessor",
                LOGGING);
        initClassForTranslation(
                "org.mule.endpoint.inbound.InboundNotificationMessageProcessor",
                NOTIFICATION);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundEndpointMimeTypeCheckingMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundEndpointPropertyMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundEventTimeoutMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.endpoint.outbound.OutboundSessionHandlerMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.routing.requestreply.AbstractAsyncRequestReplyRequester$InternalAsyncReplyMessageProcessor",
                COMMUNICATION);
        initClassForTranslation(
                "org.mule.source.StartableCompositeMessageSource$InternalMessageProcessor",
                COMMUNICATION);
    }

    /**
     * A plain put, so a repeated class name overwrites the earlier label. The class is not loaded
     * here; names absent from the running Mule are only discovered in replaceCategoryName.
     */
    private static void initClassForTranslation(String classname, String name) {
        processorNames.put(classname, name);

    }

    /**
     * Fills the placeholders in the order flow, category, processor. For example,
     * "{flow}|{category}|{processor}" for a class MyRouter implementing
     * org.mule.api.processor.MessageRouter in flow orders becomes "orders|Routing|MyRouter",
     * subject to the clamp steps. A template without a given placeholder passes through that step
     * unchanged.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        name = replaceFlowName(name, data);
        name = replaceCategoryName(name, data);

        name = replaceProcessorName(name, data);
        return name;
    }

    private String replaceProcessorName(String name, InvocationData data) {
        if (name.contains(PROCESSOR)) {
            // Inserts the simple runtime class name (no package) that the probe reports for the
            // instrumented object.
            name = StringUtils.replace(name, PROCESSOR, data
                    .getProbeInformation().getProbeIdentification()
                    .getRuntimeSimpleClassName());
            // Clamping is applied to the whole name after substitution, and only when a
            // {processor} placeholder was present.
            name = MuleProcessorClampConfiguration.buildMetricClampValidation(name,data);
        }
        return name;
    }

    private String replaceCategoryName(String name, InvocationData data) {
        if (name.contains(CATEGORY)) {
            // Remains DEFAULT when no listed type is assignable from the processor's class, or
            // when the cached key is no longer in processorNames.
            String category = DEFAULT;
            Object processor = data.getInvocationObject();

            String processorName = processor.getClass().getName();
            String className = processorClasses.get(processorName);
            if (className == null) {

                // ConcurrentHashMap iteration order is unspecified. When several listed types fit
                // one processor, such as a router that is also a MessageProcessorContainer,
                // whichever entry comes first wins and is cached for that class. Removing entries
                // inside this loop is allowed because ConcurrentHashMap iterators are weakly
                // consistent.
                for (Map.Entry<String, String> entry : processorNames.entrySet()) {
                    String entryKey = entry.getKey();
                    try {
                        // Loads the class without initialising it, through the processor's own
                        // class loader, so the Mule type resolves as the application sees it.
                        // isAssignableFrom then matches subclasses and implementations; for
                        // example, a class implementing org.mule.api.routing.SelectiveRouter gets
                        // Routing.
                        Class<?> lookedUpClass = Class.forName(entry.getKey(),
                                false, processor.getClass().getClassLoader());
                        if (lookedUpClass.isAssignableFrom(processor.getClass())) {
                            // Caches the matched key rather than the label, so the cached path
                            // reads the label from processorNames again.
                            processorClasses.put(processorName, entryKey);
                            category = entry.getValue();
                            break;
                        }
                    } catch (ClassNotFoundException e) {
                        agent.IAgent_getModuleFeedback().warn(
                                module,
                                "Unable to load class " + e.getMessage()
                                        + ", Processor is not present in this version of Mule");
                        if (agent.IAgent_getModuleFeedback().isDebugEnabled(
                                module)) {
                            agent.IAgent_getModuleFeedback().debug(module,
                                    e.getMessage(), e);
                        }
                        // The class is not available in this Mule installation,
                        // so the entry is dropped and not looked up again
                        processorNames.remove(entryKey);

                    }
                }

            } else {
                // Cache hit, so no class loading is needed. It falls back to DEFAULT when the key
                // is absent from processorNames.
                category = processorNames.get(className);
                if (category == null) {
                    category = DEFAULT;
                }
            }

            name = StringUtils.replace(name, CATEGORY, category);
        }
        return name;
    }

    private String replaceFlowName(String name, InvocationData data) {
        if (name.contains(FLOW)) {
            // A flow name already held by MuleFlowNameStore takes precedence, so the event is only
            // inspected when none is stored.
            String flowName = MuleFlowNameStore.getFlowName();

            try {
                if (flowName == null) {
                    // The first invocation argument is treated as the Mule event. If that argument
                    // is null, flowName stays null here.
                    Object muleEvent = data
                            .getInvocationParameterAsObject(0);
                    if (muleEvent != null) {
                        flowName = MuleUtils.extractFlowFromEvent(
                                muleEvent, data,
                                agent.IAgent_getModuleFeedback());
                        if (flowName != null) {
                            // Made resource-safe before it is stored, so later calls reuse the
                            // sanitised form.
                            flowName = ReflectionUtils
                                    .formatToBeResourceSafe(flowName);
                            MuleFlowNameStore.storeFlowName(flowName);
                        } else {
                            // The fallback label is not stored, so a later call with nothing
                            // stored tries extraction again.
                            flowName = MESSAGE_PROCESSING;
                        }
                    }
                }

            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(
                        module,
                        "Error analyzing flow for processor "
                                + e.getMessage());
                if (agent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
                    agent.IAgent_getModuleFeedback().debug(module,
                            e.getMessage(), e);
                }
            }

            // Clamp validation here sees only the flow name, before substitution. The processor
            // clamp, by contrast, sees the whole name.
            flowName = MuleFlowClampConfiguration.buildMetricClampValidation(flowName,data);
            name = StringUtils.replace(name, FLOW, flowName);

        }
        return name;
    }

}
