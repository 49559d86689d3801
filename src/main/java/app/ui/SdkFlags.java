/*
 * Holds whether the device runs API level 27 or newer, fixed once the interface is initialized.
 */
package app.ui;

import android.os.Build;

public interface SdkFlags {
    public static final boolean supportsApi27 = Build.VERSION.SDK_INT >= 27;
}
