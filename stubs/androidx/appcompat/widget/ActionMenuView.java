// Stand-in for AppCompat's ActionMenuView (a library fragment no job reaches): called members only.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionMenuView extends LinearLayout {
    public ActionMenuPresenter w;

    public ActionMenuView(Context context) {
        super(context);
    }
}
