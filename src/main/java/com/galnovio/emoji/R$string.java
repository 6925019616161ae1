/*
 * Holds one static integer constant that other code can reference by name.
 */
package com.galnovio.emoji;

public final class R$string {
  public static final int status_bar_notification_info_overflow = 2131690307;
  
  /**
   * Private, so code outside this class cannot create instances.
   */
  private R$string() {}
}
