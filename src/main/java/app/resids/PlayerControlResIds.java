/*
 * Groups three consecutive integer constants used as compile-time values by other code.
 */
package app.resids;

public abstract class PlayerControlResIds {
  public static final int CONTROL_ICON_A = 2131165378;

  public static final int CONTROL_ICON_B = 2131165379;

  public static final int CONTROL_ICON_C = 2131165380;
}
