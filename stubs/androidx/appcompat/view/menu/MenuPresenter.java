/*
 * Stand-in for androidx.appcompat's androidx.appcompat.view.menu.MenuPresenter (an AAR-only AndroidX
 * library), written for this project: the app's code only passes it, as null, to
 * MenuBuilder.performItemAction, so no member is here.
 */
package androidx.appcompat.view.menu;

public interface MenuPresenter {}
