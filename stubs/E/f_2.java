// Stand-in for AndroidX ListViewAutoScrollHelper (a library fragment no job reaches): called members only.
package E;

import android.view.View;
import android.widget.ListView;

public class f_2 {
    public final a_2 a = new a_2();
    public View c;
    public boolean m;
    public boolean n;
    public boolean o;
    public ListView q;

    public boolean e() {
        return false;
    }
}
