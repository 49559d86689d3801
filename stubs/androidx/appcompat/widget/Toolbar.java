// Stand-in for AppCompat's Toolbar (a library fragment no job reaches): called members only.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewGroup;

public class Toolbar extends ViewGroup {
    public ActionMenuView e_3;

    public Toolbar(Context context) {
        super(context);
    }

    /**
     * Places no children here, unlike AppCompat's Toolbar, which lays out its title, buttons and
     * menu.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
