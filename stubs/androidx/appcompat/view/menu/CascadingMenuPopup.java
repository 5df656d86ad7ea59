/*
 * Stand-in for androidx.appcompat's androidx.appcompat.view.menu.CascadingMenuPopup (an AAR-only
 * AndroidX library; package-private there), written for this project with only the members that the
 * appcompat code merged into app.foreground.ActionCallback reaches: the flag that turns off exit
 * animations while a submenu closes, and the menu of a shown CascadingMenuInfo.
 */
package androidx.appcompat.view.menu;

public final class CascadingMenuPopup {
  /** Whether popup menus should disable exit animations when closing. */
  public boolean mShouldCloseImmediately;

  /** A shown menu of the cascade. */
  public static class CascadingMenuInfo {
    public final MenuBuilder menu;

    public CascadingMenuInfo(MenuBuilder menu) {
      this.menu = menu;
    }
  }
}
