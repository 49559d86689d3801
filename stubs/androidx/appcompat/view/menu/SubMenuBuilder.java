// Stand-in for AppCompat's SubMenuBuilder (a library fragment no job reaches): called members only.
package androidx.appcompat.view.menu;

/**
 * getRootMenu returns this submenu here; AppCompat's returns its parent's root.
 */
public class SubMenuBuilder extends MenuBuilder {
    public MenuBuilder parentMenu;
}
