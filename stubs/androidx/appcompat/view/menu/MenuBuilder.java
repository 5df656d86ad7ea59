/*
 * Stand-in for androidx.appcompat's androidx.appcompat.view.menu.MenuBuilder (an AAR-only AndroidX
 * library), written for this project with only the members that the appcompat code merged into
 * app.foreground.ActionCallback calls. No menu is shown in this host, so closing has nothing to
 * close and no presenter takes an item's action.
 */
package androidx.appcompat.view.menu;

import android.view.MenuItem;

public class MenuBuilder {
  public final void close(boolean closeAllMenus) {}

  public boolean performItemAction(MenuItem item, MenuPresenter preferredPresenter, int flags) {
    return false;
  }
}
