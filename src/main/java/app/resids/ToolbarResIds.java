/*
 * Holds a single integer constant used as a compile-time value.
 */
package app.resids;

public abstract class ToolbarResIds {
  public static final int TOOLBAR_ICON = 2130969527;
}
