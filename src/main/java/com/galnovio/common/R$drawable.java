/*
 * Holds integer resource identifiers for drawables as static constants, named for notification
 * backgrounds, icons and tiles plus a toast background. Code refers to them by name, and the
 * private constructor keeps the class from being instantiated because it only carries static
 * fields.
 */
package com.galnovio.common;

public final class R$drawable {
  public static final int notification_action_background = 2131166972;

  public static final int notification_bg = 2131166973;

  public static final int notification_bg_low = 2131166974;

  public static final int notification_bg_low_normal = 2131166975;

  public static final int notification_bg_low_pressed = 2131166976;

  public static final int notification_bg_normal = 2131166977;

  public static final int notification_bg_normal_pressed = 2131166978;

  public static final int notification_icon_background = 2131166979;

  public static final int notification_template_icon_bg = 2131166980;

  public static final int notification_template_icon_low_bg = 2131166981;

  public static final int notification_tile_bg = 2131166982;

  public static final int notify_panel_notification_icon_bg = 2131166983;

  public static final int utils_toast_bg = 2131167082;

  private R$drawable() {}
}
