/*
 * Sets an install session's user action to not required; callers must run on API 31 or later,
 * where this setter exists.
 */
package app.compat;

import android.content.pm.PackageInstaller;

/** API 31+: an update of this app's own package may install without asking the user. */
public final class SessionParamsApi31 {
    private SessionParamsApi31() {
    }

    public static void apply(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
