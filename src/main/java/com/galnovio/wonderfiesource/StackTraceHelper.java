/*
 * Returns entry four of the current thread's stack trace, a frame above its caller.
 */
package com.galnovio.wonderfiesource;

public final class StackTraceHelper {
    public static StackTraceElement currentCallerElement() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return stackTrace[4];
    }
}
