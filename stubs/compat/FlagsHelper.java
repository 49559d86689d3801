// Stand-in for permission_handler's API 33 package-info flags (a library fragment no job reaches): called members only.
package compat;

import android.content.pm.PackageManager;

public final class FlagsHelper {
    public static PackageManager.PackageInfoFlags getPermissionFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
