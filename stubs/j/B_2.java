// Stand-in for AppCompat's DropDownListView (a library fragment no job reaches): called members only.
package j;

import android.content.Context;
import android.widget.ListView;

public class B_2 extends ListView {
    public Object q;

    public B_2(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
