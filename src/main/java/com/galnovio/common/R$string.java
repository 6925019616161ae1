/*
 * Holds one string resource identifier as a static constant; the class cannot be instantiated.
 */
package com.galnovio.common;

public final class R$string {
  public static final int status_bar_notification_info_overflow = 2131690307;

  private R$string() {}
}
