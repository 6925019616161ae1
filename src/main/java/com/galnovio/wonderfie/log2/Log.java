/*
 * Wraps Android logging so that every message is tagged Wonderfie and prefixed with the calling
 * class's simple name and method. Messages are dropped unless the application reports debug mode.
 */
package com.galnovio.wonderfie.log2;

import com.galnovio.wonderfie.WFApp;

public class Log {

	public static void logDebug(Class<? extends Object> clazz, String message) {
		if(WFApp.getInstance().isDebugMode()) {
			android.util.Log.d("Wonderfie", Log.format(clazz, message));
		}
	}

	public static void logInfo(Class<? extends Object> clazz, String message) {
		if(WFApp.getInstance().isDebugMode()) {
			android.util.Log.i("Wonderfie", Log.format(clazz, message));
		}
	}

	public static void logWarning(Class<? extends Object> clazz, String message) {
		if(WFApp.getInstance().isDebugMode()) {
			android.util.Log.w("Wonderfie", Log.format(clazz, message));
		}
	}

	public static void logError(Class<? extends Object> clazz, String message) {
		if(WFApp.getInstance().isDebugMode()) {
			android.util.Log.e("Wonderfie", Log.format(clazz, message));
		}
	}

	private static String format(Class<? extends Object> clazz, String message) {
		String className = clazz.getName();
		// For a.b.Foo this yields Foo; a name with no dot is kept whole because lastIndexOf
		// returns -1.
		String substringClassName = className.substring(className.lastIndexOf('.') + 1);
		// Frame 0 is format and frame 1 is the log method that called it, so frame 2 is the code
		// that logged; adding another layer of calls would name the wrong method.
		String methodName = new Exception().getStackTrace()[2].getMethodName();
		return new StringBuilder("[").append(substringClassName).append(":").append(methodName).append("] : ").append(message).toString();
	}

}
