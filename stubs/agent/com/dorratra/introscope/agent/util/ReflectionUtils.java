/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflective access: public or declared methods and fields, looked up through the class hierarchy. */
public final class ReflectionUtils {

	private static final char[] ILLEGAL_RESOURCE_CHARS = { ':', '|' };

	private ReflectionUtils() {
	}

	public static Object invokeMethodOnObject(Object target, String methodName, boolean publicOnly, IModuleFeedbackChannel feedback) {
		return invokeMethodOnObject(target.getClass(), target, methodName, new Class[0], new Object[0], publicOnly, feedback);
	}

	public static Object invokeMethodOnObject(Object target, String methodName, String[] parameterTypes, Object[] arguments,
			boolean publicOnly, IModuleFeedbackChannel feedback) {
		return invokeMethodOnObject(target.getClass(), target, methodName, parameterTypes, arguments, publicOnly, feedback);
	}

	public static Object invokeMethodOnObject(Object target, String methodName, Class[] parameterTypes, Object[] arguments) {
		return invokeMethodOnObject(target.getClass(), target, methodName, parameterTypes, arguments, false, null);
	}

	public static Object invokeMethodOnObject(Class type, Object target, String methodName, String[] parameterTypes, Object[] arguments,
			boolean publicOnly, IModuleFeedbackChannel feedback) {
		Class[] types = new Class[parameterTypes.length];
		try {
			for (int i = 0; i < types.length; i++) {
				types[i] = Class.forName(parameterTypes[i], false, type.getClassLoader());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		return invokeMethodOnObject(type, target, methodName, types, arguments, publicOnly, feedback);
	}

	private static Object invokeMethodOnObject(Class type, Object target, String methodName, Class[] parameterTypes, Object[] arguments,
			boolean publicOnly, IModuleFeedbackChannel feedback) {
		Method method = findMethod(type, methodName, parameterTypes);
		if (method == null) {
			throw new IllegalArgumentException("No method " + methodName + " on " + type.getName());
		}
		try {
			return method.invoke(target, arguments);
		} catch (Exception e) {
			throw new IllegalStateException("Calling " + methodName + " failed: " + e, e);
		}
	}

	private static Method findMethod(Class type, String methodName, Class[] parameterTypes) {
		try {
			return type.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			for (Class c = type; c != null; c = c.getSuperclass()) {
				try {
					Method method = c.getDeclaredMethod(methodName, parameterTypes);
					method.setAccessible(true);
					return method;
				} catch (NoSuchMethodException notHere) {
					// look in the superclass
				}
			}
			return null;
		}
	}

	public static boolean checkMethodExists(Object target, String methodName, boolean publicOnly, IModuleFeedbackChannel feedback) {
		return target != null && findMethod(target.getClass(), methodName, new Class[0]) != null;
	}

	public static Object getFieldValueOfObject(Class type, Object target, String fieldName) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	public static Object getFieldValueFromClass(Object target, Class type, String fieldName, boolean staticField) {
		return getFieldValueOfObject(type, target, fieldName);
	}

	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, ILLEGAL_RESOURCE_CHARS, '_');
	}
}
