package com.galnovio.wonderfie.member;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * A sign-in starts MemberTrigger's follow and live sync on a thread of its own. Robolectric clears
 * the queued preference writes when a test ends; a sync cut there waits for its write for good,
 * holding BaseDao's lock, and the next test in the same JVM hangs at its first database table. So a
 * test that signs in lets that thread end (after its sign-out, which ends the sync's loops) first.
 */
public final class LoginSync {

    private LoginSync() {
    }

    public static void awaitEnd() throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (running() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static boolean running() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(MemberTrigger.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
