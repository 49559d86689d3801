// Stand-in for AndroidX ListViewAutoScrollHelper (a library fragment no job reaches): called members only.
package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

public class ListViewAutoScrollHelper {
    public final AutoScrollHelper.ClampedScroller a = new AutoScrollHelper.ClampedScroller();
    public View c;
    public boolean m;
    public boolean n;
    public boolean o;
    public ListView q;

    public boolean e() {
        return false;
    }
}
