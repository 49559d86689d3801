// Stand-in for AndroidX AppCompatTextView (a library fragment no job reaches): called members only.
package app.widget;

import android.content.Context;
import android.widget.TextView;

public class AppTextView extends TextView {
    public AppTextView(Context context) {
        super(context);
    }
}
