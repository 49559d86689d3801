// Stand-in for AppCompat's MenuPresenter.Callback (a library fragment no job reaches): called members only.
package androidx.appcompat.view.menu;

public interface MenuPresenter {
    interface Callback {
        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

        boolean onOpenSubMenu(SubMenuBuilder subMenu);
    }
}
