/*
 * Both branches log under the MySDK tag at error level with the class, method and exception text;
 * only the trace branch calls android.util.Log directly, since the SDK's Log takes no Throwable.
 */
package com.talrator.common;

/**
 * Logs exceptions that the SDK catches and goes on from.
 */
public class ExceptionHandler {

	private ExceptionHandler() {}

	/**
	 * Logs the exception with the class and method that caught it, with its stack trace when
	 * withStackTrace is true.
	 */
	public static void HandleException(String className, String method, Exception e, boolean withStackTrace) {
		String message = className + "." + method + ": " + e;
		if (withStackTrace) {
			android.util.Log.e("MySDK", message, e);
		} else {
			Log.e("MySDK", message);
		}
	}
}
