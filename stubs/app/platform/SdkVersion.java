// Stand-in for Kotlin's platform API-level lookup (a library fragment no job reaches): called members only.
package app.platform;

import android.os.Build;

public final class SdkVersion {
    public static final Integer apiLevel = Build.VERSION.SDK_INT;
}
