/*
 * Checked exception that wraps a failed reflective call with its message and cause.
 */
package com.dorratra.extensions.mule.util;

public class ReflectionUtilException extends Exception {
	
	  private static final long serialVersionUID = 1L;
	  
	  public ReflectionUtilException(String message, Exception e) { super(message, e); }
}
