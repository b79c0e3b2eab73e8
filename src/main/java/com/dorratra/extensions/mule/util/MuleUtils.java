/*
 * Static helpers for Mule probes. They read probe parameters and method names from InvocationData,
 * match a runtime type against a class name through its superclasses and interfaces, and call
 * methods reflectively with a primitive-type fallback. They also resolve a flow name from a Mule
 * event or flow construct. A name found from an event is cached in the InvocationData under FLOW,
 * so later lookups on the same data skip reflection.
 */
package com.dorratra.extensions.mule.util;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.List;

public class MuleUtils {

	public static final String CORID = "CorID";
	public static final String PHASE = "Wily-Phase";
	public static final String CALLERID = "CallerId";
	public static final String MULE_VERSION = "introscope.agent.mule.version";
	public static final String MULE_VERSION_VALUE = "3";
	protected static final String CANNOT_PERFORM_REFLECTIVE_CALL_OF = "Cannot perform reflective call of ";

	 /*
     * Illegal characters in a resource name.
     *
     * ':' and '|' are reserved metric path characters and are replaced
     * by formatToBeResourceSafe().
     */
    protected static final char[] kIllegalResourceChars = {':', '|'};

    /*
     * Characters looked for by searchSpecialCharacters(); several of them
     * have a special meaning in regular expressions.
     */
    protected static final char[] specialCharacters = { '_', '?', '#', '{', '[', ']', '{', '}' };
	
	private static final String proxyProcessorName = "ProxyRequestHeadersProcessor";
	private static final String proxyFlowName = "proxy";
	
	protected static final String FLOW = "com.dorratra.extensions.fuse.flow";
	private static Module module = new Module("MuleESB");
	private static boolean isMule3 = false;

	public static boolean isIsMule3() {
		return isMule3;
	}

	public static void setIsMule3(boolean isMule3) {
		MuleUtils.isMule3 = isMule3;
	}
	
	// no reason for this to be instantiated
	private MuleUtils() {
	}

	public static String formatToBeResourceSafe(String value) {
        return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, '_');
    }
	
	/**
	 * paramIdx is 1-based: with two parameters available, index 2 reads position 1 and index 3
	 * returns null, as does any call when parameters are unavailable.
	 */
	public static Object getParameter(InvocationData ctx, int paramIdx){
		if(ctx.hasInvocationParametersAvailable() && ctx.getInvocationParameterCount() >= paramIdx) {
			return ctx.getInvocationParameterAsObject(paramIdx - 1);
		} else {
			return null;
		}
	}	
	
	/**
	 * Compares the probed method's name exactly; an empty name yields false.
	 */
	public static boolean isMethod(InvocationData data, String methodName){
		String targetMethod = data.getProbeInformation().getProbeIdentification()
			.getProbeMethodName();
		if (StringUtils.isEmpty(targetMethod)) {
			return false;
		}else {
			return targetMethod.equals(methodName);
		}
	}
	
	public static boolean isInstance(InvocationData data, String typeName) {
		return isInstance(data.getInvocationObject().getClass(), typeName);
	}

	/**
	 * Searches depth first: the exact class name, then each interface and its super-interfaces,
	 * then the superclass chain. Recursion ends when getSuperclass returns null, past Object or
	 * for an interface. Matching is by fully qualified name, so the named type need not be
	 * loadable here.
	 */
	public static boolean isInstance(Class targetClass, String typeName) {
		if (targetClass == null) {
			return false;
		}
		if (typeName.equals(targetClass.getName())) {
			return true;
		}
		Class[] interfaces = targetClass.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (isInstance(interfaces[i], typeName)) {
				return true;
			}
		}
		return isInstance(targetClass.getSuperclass(), typeName);
	}
	
	/**
	 * Looks up only public methods on the runtime class; any lookup or invocation failure is
	 * wrapped with the target class name and method name in the message.
	 */
	public static Object invoke(Object target, String method)
			throws ReflectionUtilException {
		try {
			Method m = target.getClass().getMethod(method);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			throw new ReflectionUtilException(CANNOT_PERFORM_REFLECTIVE_CALL_OF
					+ target.getClass().getName() + "#" + method, e);
		}
	}
	
	public static Object invoke(Object target, String method, Object arg)
			throws ReflectionUtilException {
		try {
			// The argument's runtime class drives the lookup, so a null arg throws and is wrapped;
			// an Integer arg can still match a method taking int through the fallback in
			// getMethod.
			Method m = getMethod(target.getClass(), method, arg.getClass());
			return m.invoke(target, new Object[] { arg });
		} catch (Exception e) {
			throw new ReflectionUtilException(CANNOT_PERFORM_REFLECTIVE_CALL_OF
					+ target.getClass().getName() + "#" + method, e);
		}
	}

	public static Object invoke(Object target, String method, Object arg1,
			Object arg2) throws ReflectionUtilException {
		try {
			// Unlike the one-argument form, this needs the exact runtime classes and has no
			// primitive fallback.
			Method m = target.getClass().getMethod(method, arg1.getClass(),
					arg2.getClass());
			return m.invoke(target, new Object[] { arg1, arg2 });
		} catch (Exception e) {
			throw new ReflectionUtilException(CANNOT_PERFORM_REFLECTIVE_CALL_OF
					+ target.getClass().getName() + "#" + method, e);
		}
	}

	public static Method getMethod(Object target, String name)
			throws NoSuchMethodException {
		return getMethod(target.getClass(), name, null);
	}

	public static Method getMethod(Object target, String name, Class paramType)
			throws NoSuchMethodException {
		return getMethod(target.getClass(), name, paramType);
	}

	public static Method getMethod(Class target, String name, Class paramType)
			throws NoSuchMethodException {
		try {
			// A null paramType passes a null array, which Class.getMethod treats as a lookup for
			// the no-argument method.
			return target.getMethod(name, paramType == null ? null : new Class[] { paramType });
		} catch (NoSuchMethodException e) {
			// try to lookup with primitive types
			return target.getMethod(name, paramType == null ? null : new Class[] { getPrimitiveType(paramType)});
		}
	}

	public static Method getMethod(Object target, String name, Class paramType1,
			Class paramType2) throws NoSuchMethodException {
		return getMethod(target.getClass(), name, paramType1, paramType2);
	}

	public static Method getMethod(Class target, String name, Class paramType1,
			Class paramType2) throws NoSuchMethodException {
		try {
			return target.getMethod(name, paramType1, paramType2);
		} catch (NoSuchMethodException e) {
			// try to lookup with primitive types
			return target.getMethod(name, getPrimitiveType(paramType1), getPrimitiveType(paramType2));
		}
	}

	// hard fudge to convert Integer -> int
	private static Class getPrimitiveType(Class paramType) {
		// Maps six wrapper types to their primitives; Character and Byte come back unchanged.
		if (paramType.equals(Integer.class)) {
			return Integer.TYPE;
		} else if (paramType.equals(Float.class)) {
			return Float.TYPE;
		} else if (paramType.equals(Boolean.class)) {
			return Boolean.TYPE;
		} else if (paramType.equals(Short.class)) {
			return Short.TYPE;
		} else if (paramType.equals(Long.class)) {
			return Long.TYPE;
		} else if (paramType.equals(Double.class)) {
			return Double.TYPE;
		}
		return paramType;
	}
	
	
	/**
	 * The loop starts at 1 to leave out this method's own frame, writing one frame per line.
	 */
	public static String createStacktrace() {
		Throwable t = new Throwable();
		t.fillInStackTrace();
		StackTraceElement[] trace = t.getStackTrace();
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i < trace.length; i++) {
			StackTraceElement e1 = trace[i];
			buf.append(e1).append("\n");
		}
		return buf.toString();
	}

	/**
	 * Returns the position of the first character found in the order of specialCharacters, not the
	 * earliest position in the string: for "a?b_c" it returns 3 for '_' even though '?' is at 1.
	 * It returns -1 for null or for no match.
	 */
	public static int searchSpecialCharacters(String source) {
		if (source != null) {
			for (int i = 0; i < specialCharacters.length; i++) {
				int specialPosition = source.indexOf(specialCharacters[i]);

				if (specialPosition >= 0)
					return specialPosition;
			}
			return -1;
		} else
			return -1;
	}
	/**
	 * Reuses a name already stored under FLOW; otherwise it reads getFlowConstruct from the event
	 * and caches the resolved name. A VoidMuleEvent returns "default" without caching. If getting
	 * the construct throws, the error is logged and "default" is returned uncached. Failures
	 * inside extractFlowFromConstruct are caught there, so its "default" is cached.
	 */
	public static String extractFlowFromEvent(Object muleEvent, InvocationData data, IModuleFeedbackChannel feedbackChannel) {

		Object flowObject = data.get(FLOW);
		String flowName = "default";
		
		if (flowObject == null) {
			if(muleEvent.getClass().getName().contains("VoidMuleEvent")) {
				return flowName;
			}
			
			try {
				//get flow construct
				Object flowConstruct = ReflectionUtils.invokeMethodOnObject(muleEvent, "getFlowConstruct" , true, feedbackChannel);
				//get Flow name and set to variable
				flowName = extractFlowFromConstruct(flowConstruct, feedbackChannel);
				data.put(FLOW, flowName);
			} catch (Exception e) {
				feedbackChannel.error(module, "Error while extracting Mule flow name from Mule Event " + e.getMessage());
				
				if(feedbackChannel.isDebugEnabled()) {
					feedbackChannel.debug(module, e.getMessage(), e);
				}
			}
		} else {
			flowName = (String) flowObject;
		}

		return flowName;
	}

	/**
	 * Falls back to "default" only when getName itself fails; a later failure in the proxy branch
	 * keeps the name already read.
	 */
	public static String extractFlowFromConstruct(Object flowConstruct, IModuleFeedbackChannel feedbackChannel) {
		String flowName = "default";
		
		try {
			flowName = (String) ReflectionUtils.invokeMethodOnObject(flowConstruct, "getName", true, feedbackChannel);
			//conditional flow name for proxy
			if (proxyFlowName.equalsIgnoreCase(flowName)) {
				List messageProcessors = (List) ReflectionUtils.invokeMethodOnObject(flowConstruct, "getMessageProcessors", true, feedbackChannel);
				// Only a flow named "proxy", in any case, whose first message processor has the
				// simple class name ProxyRequestHeadersProcessor is renamed.
				if (proxyProcessorName.equalsIgnoreCase(messageProcessors.get(0).getClass().getSimpleName())) {
					// a "proxy" flow takes its name from the bracketed part of its work manager's name
					Object workManager = ReflectionUtils.invokeMethodOnObject(flowConstruct, "getWorkManager", true, feedbackChannel);
					String workManagerName = (String) ReflectionUtils.getFieldValueOfObject(workManager.getClass(), workManager, "name");
					if (workManagerName != null && !StringUtils.isEmpty(workManagerName)) {
						// Takes the text between the first '[' and the next ']': a work manager
						// named "pool[orders].x" yields "orders". A name without '[' throws and is
						// caught, which leaves the name returned by getName.
						flowName = workManagerName.split("\\[")[1].split("\\]")[0];
					}
				}
			}
		} catch (Exception e) {
			feedbackChannel.error(module, "Error while extracting Mule flow name from flow construct " + e.getMessage());
			
			if(feedbackChannel.isDebugEnabled()) {
				feedbackChannel.debug(module, e.getMessage(), e);
			}
		}	
		return flowName;
	}
}
