// Stand-in for Flutter's PlatformViewWrapper (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

import android.content.Context;
import android.widget.FrameLayout;

public class p_2 extends FrameLayout {
    public p_2(Context context) {
        super(context);
    }
}
