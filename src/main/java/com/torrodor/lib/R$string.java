/*
 * Holds the single string resource identifier used for notification info overflow.
 */
package com.torrodor.lib;

public final class R$string {
    private R$string() {
    }
    public static final int status_bar_notification_info_overflow = 2131690307;
}
