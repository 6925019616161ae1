/*
 * Holds three global boolean switches, each false until some code assigns it.
 */
package com.torrodor.lib;

public class FeatureFlags {
    public static boolean enabled;
    public static boolean active;
    public static boolean ready;

}
