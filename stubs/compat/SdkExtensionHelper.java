// Stand-in for AndroidX's SdkExtensions lookup (a library fragment no job reaches): called members only.
package compat;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkExtensionHelper {
    public static int getExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
