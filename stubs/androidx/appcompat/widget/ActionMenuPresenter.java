// Stand-in for AppCompat's ActionMenuPresenter (a library fragment no job reaches): called members only.
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuPresenter;

public class ActionMenuPresenter {
    public MenuPresenter.Callback callback;

    public boolean j() {
        return false;
    }
}
