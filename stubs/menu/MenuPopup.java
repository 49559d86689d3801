// Stand-in for AppCompat's CascadingMenuPopup (a library fragment no job reaches): called members only.
package menu;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;

public class MenuPopup {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList menus = new ArrayList();
}
