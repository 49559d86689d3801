/*
 * Static helpers wrap two installer platform calls: reading the nested intent extra from an
 * intent, and setting the package source on session parameters.
 */
package app.plugins;

import android.content.Intent;
import android.content.pm.PackageInstaller;

public abstract class InstallUtils {
    public static Object getInstallIntent(final Intent intent) {
        // This typed getParcelableExtra overload exists only from API 33.
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }

    /**
     * setPackageSource exists only from API 33, so callers must check the SDK level first.
     */
    public static void setDownloadedFileSource(final PackageInstaller.SessionParams sessionParams) {
        sessionParams.setPackageSource(4);
    }
}
