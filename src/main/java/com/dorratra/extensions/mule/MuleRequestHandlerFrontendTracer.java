/*
 * Traces an incoming Mule HTTP request as a frontend transaction. On start it clears the stored
 * flow name and reflects into the invoked request handler and its enclosing listener to collect
 * the flow name, application id, request URI, listener path and request headers. These go into one
 * map stored in the invocation data under COM_WILY_FIELD_MULE_REQUEST_HANDLER. The tracer then
 * registers itself as the data's parameter callback, so
 * IInvocationDataParameterCallback_addParameters reads that same map back into the trace
 * parameters. Each reflective step catches and logs its own failure and keeps a default value.
 */
package com.dorratra.extensions.mule;

import com.dorratra.extensions.mule.formatter.MuleRequestHandlerReplacer;
import com.dorratra.extensions.mule.util.MuleFlowNameStore;
import com.dorratra.extensions.mule.util.MuleUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MuleRequestHandlerFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {

	public static final String APPLICATION_NAME = "Application Name";

	public static final String NORMALIZED_URL = "Normalized URL";
	/**
	 * Key of the request map in InvocationData; initializeRequestData writes it, and both
	 * ITracer_startTrace and the parameter callback read it.
	 */
	public static final String COM_WILY_FIELD_MULE_REQUEST_HANDLER = "com.dorratra.extensions.mule.requestHandler";
	public static final String REQUESTURI = "Request URI";
	public static final String PARAMETERS = "Parameters";
	private static final String URL = "URL";
	private Module module = new Module("MuleESB");
	/**
	 * Template from the "tracenaming" parameter, which requestHandlerReplacer.formatText expands
	 * into the reported URL.
	 */
	private String urlReplacement;
	private MuleRequestHandlerReplacer requestHandlerReplacer;
	private String userIdHeaderField;
	/**
	 * Set once in the constructor, and only when "userid.header.parameter" names a non-blank
	 * header.
	 */
	private boolean userIdMonitoring = false;

	public MuleRequestHandlerFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		urlReplacement = getParameter("tracenaming");
		requestHandlerReplacer = new MuleRequestHandlerReplacer(getAgent());
		userIdHeaderField = parameters.get("userid.header.parameter");
		// A whitespace-only value counts as unset: "  " trims to "", so monitoring stays off.
		if (userIdHeaderField != null && !userIdHeaderField.trim().equals("")) {
			userIdMonitoring = true;
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// Clearing first matters because MuleResponseContentTracer only extracts a flow name
			// when the store returns null; a name left from an earlier request would otherwise be
			// reused.
			MuleFlowNameStore.clearFlowName();
			initializeRequestData(data);
			super.ITracer_startTrace(tracerIndex, data);
			// The map exists here only because initializeRequestData stored it on the line above.
			Map parametersMap = (Map) data.get(COM_WILY_FIELD_MULE_REQUEST_HANDLER);
			if (userIdMonitoring) {
				// The lookup uses the configured header name exactly as a map key, so "X-User"
				// does not match a header reported as "x-user".
				String userid = (String) ((Map) parametersMap.get(PARAMETERS)).get(userIdHeaderField);
				if (userid != null) {
					// The user id is recorded both as a root parameter and as an outgoing
					// cross-process parameter.
					getComponentTracer().addRootParameter("User ID", userid);
					getComponentTracer().getCrossProcessDataCache().addParamOut("User ID", userid);
				}
			}
			// Registering the callback is what lets IInvocationDataParameterCallback_addParameters
			// fill parameters from the stored map.
			data.setParameterCallback(this);
		} catch (Exception e) {
			getModuleFeedback().error(module,
					"Error analyzing request data: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
	}

	/**
	 * Starts from the defaults "Mule-App" and "default" and overwrites each value only when its
	 * reflective lookup succeeds.
	 */
	private void initializeRequestData(InvocationData data) {

		Map requestMap = new HashMap();
		Object requestHandler = data.getInvocationObject();
		Object configuration = null;
		Object httpListener = null;
		String appId = "Mule-App";
		String flowName = "default";
		Map parameterMap = new HashMap();
		try {
			// the request handler is an inner class of the http listener
			httpListener = ReflectionUtils.getFieldValueFromClass(requestHandler, requestHandler.getClass(), "this$0",
					false);
			Object flowConstruct = ReflectionUtils.getFieldValueOfObject(httpListener.getClass(), httpListener,
					"flowConstruct");
			// If the listener or its flowConstruct cannot be read, flowName keeps "default" and
			// httpListener may stay null.
			flowName = MuleUtils.extractFlowFromConstruct(flowConstruct, getModuleFeedback());
		} catch (Exception ex) {
			getModuleFeedback().error(module,
					"Error analyzing http listener configuration: " + ex.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, ex.getMessage(), ex);
			}
		}
		// With a null listener, getConfiguration logs an error and returns null, so appId stays
		// "Mule-App", and getRequestURI keeps its "Undefined" defaults.
		configuration = getConfiguration(httpListener);
		appId = getId(configuration, appId);
		getRequestURI(data, httpListener, requestMap);
		setHeaders(data, requestMap, parameterMap);
		requestMap.put(APPLICATION_NAME, appId);
		requestMap.put(PARAMETERS, parameterMap);
		requestMap.put("Flow", flowName);
	}

	/**
	 * Copies every header name from the request in invocation parameter 0, with the value from
	 * getHeaderValue(String), into parameterMap. A repeated name overwrites the earlier value. A
	 * failure partway keeps the headers read so far.
	 */
	private void setHeaders(InvocationData data, Map requestMap, Map parameterMap) {
		try {
			Object requestContext = data.getInvocationParameterAsObject(0);
			if (requestContext != null) {
				Object request = ReflectionUtils.invokeMethodOnObject(requestContext, "getRequest", true,
						getModuleFeedback());
				Collection<String> headers = (Collection) ReflectionUtils.invokeMethodOnObject(request, "getHeaderNames",
						true, getModuleFeedback());
				for (String headerName : headers) {
					parameterMap.put(headerName,
							ReflectionUtils.invokeMethodOnObject(request, "getHeaderValue",
									new String[] { String.class.getName() }, new Object[] { headerName }, true,
									getModuleFeedback()));
				}
			}
		} catch (Exception e) {

			getModuleFeedback().error(module,
					"Can't find mule context on request handler: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
		// This runs even after a failure, so ITracer_startTrace always finds a request map.
		data.put(COM_WILY_FIELD_MULE_REQUEST_HANDLER, requestMap);
	}

	/**
	 * The request URI comes from the request's getUri. The URL is the listener's getPath when that
	 * method exists, and otherwise falls back to the request URI, leaving the normalized URL at
	 * "Default".
	 */
	private void getRequestURI(InvocationData data, Object httpListener, Map requestMap) {
		String requestURI = "Undefined Request URI";
		String url = "Undefined URL";
		String normalizedURL = "Default";

		try {
			if (httpListener != null) {
				Object requestContext = data.getInvocationParameterAsObject(0);
				Object request = ReflectionUtils.invokeMethodOnObject(requestContext, "getRequest", true,
						getModuleFeedback());
				requestURI = (String) ReflectionUtils.invokeMethodOnObject(request, "getUri", false, getModuleFeedback());
			} 
		} catch (Exception e) {
			getModuleFeedback().error(module,
					"Error analyzing Request URI: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
		try {
			if (httpListener != null) {
				boolean hasListenerURL = ReflectionUtils.checkMethodExists(httpListener, "getPath", false,
						getModuleFeedback());
				if (hasListenerURL) {
					url = (String) ReflectionUtils.invokeMethodOnObject(httpListener, "getPath", false,
							getModuleFeedback());
					normalizedURL = ReflectionUtils.formatToBeResourceSafe(url);
				}else{
					// If reading the URI failed, this copies "Undefined Request URI" into the URL
					// as well.
					url = requestURI;
				}
			} 
		} catch (Exception e) {
			getModuleFeedback().error(module, "Error analyzing URL: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}

		requestMap.put(REQUESTURI, requestURI);
		requestMap.put(URL, url);
		requestMap.put(NORMALIZED_URL, normalizedURL);
	}

	/**
	 * Returns the passed default when there is no configuration or getId throws. If only the
	 * formatting step throws, the raw id is returned.
	 */
	private String getId(Object configuration, String appId) {
		try {
			if (configuration != null) {
				appId = (String) ReflectionUtils.invokeMethodOnObject(configuration, "getId", true,
						getModuleFeedback());
				appId = ReflectionUtils.formatToBeResourceSafe(appId);
			}
		} catch (Exception e) {
			getModuleFeedback().error(module, "Error analyzing appId: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}
		return appId;
	}

	/**
	 * Copies the URI, the normalized URL, the flow (as "ATTR_Flow") and all headers from the
	 * stored map. The URL is rebuilt from the tracenaming template instead of being taken from the
	 * map. Headers are added last, so a header named "URL" would replace that entry.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
		try {
			Map<String, Object> requestMap = (Map) data.get(COM_WILY_FIELD_MULE_REQUEST_HANDLER);
			map.put(REQUESTURI, requestMap.get(REQUESTURI));
			map.put(URL, requestHandlerReplacer.formatText(urlReplacement, data));
			map.put(NORMALIZED_URL, requestMap.get(NORMALIZED_URL));
			map.put("ATTR_Flow", requestMap.get("Flow"));
			Map<String, String> parameters = (Map) requestMap.get(PARAMETERS);
			map.putAll(parameters);

		} catch (Exception e) {
			getModuleFeedback().error(module, "Error adding request parameters: " + e.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, e.getMessage(), e);
			}
		}

	}

	/**
	 * Reads the listener's muleContext field and asks it for its configuration. Any failure,
	 * including a null listener, is logged and yields null.
	 */
	private Object getConfiguration(Object httpListener) {
		Object configuration = null;
		try {

			Object muleContext = ReflectionUtils.getFieldValueFromClass(httpListener, httpListener.getClass(),
					"muleContext", false);
			configuration = ReflectionUtils.invokeMethodOnObject(muleContext, "getConfiguration", true,
					getModuleFeedback());
		} catch (Exception ex) {
			getModuleFeedback().error(module,
					"Error analyzing http listener configuration: " + ex.getMessage());
			if (getModuleFeedback().isDebugEnabled(module)) {
				getModuleFeedback().debug(module, ex.getMessage(), ex);
			}
		}
		return configuration;
	}
}
