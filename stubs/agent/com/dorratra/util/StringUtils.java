/* Stand-in for the monitoring agent (the real one is a host program that cannot be had here): see stubs/README.md. */
package com.dorratra.util;

public final class StringUtils {

	private StringUtils() {
	}

	/** Replaces every occurrence of target in text; a null argument leaves the text as it is. */
	public static String replace(String text, String target, String replacement) {
		if (text == null || target == null || target.isEmpty() || replacement == null) {
			return text;
		}
		return text.replace(target, replacement);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static String replaceIllegalChars(String text, char[] illegal, char replacement) {
		if (text == null) {
			return null;
		}
		String result = text;
		for (char c : illegal) {
			result = result.replace(c, replacement);
		}
		return result;
	}
}
