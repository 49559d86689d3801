/*
 * Bundles an APK's identity in final fields. versionCode is a long. The raw Set is stored exactly
 * as passed, so its element type and whether it can change are up to the caller.
 */
package app.plugins;

import java.util.Set;

/** An APK's package, version and signers (SHA-256 of each signing certificate, in hex). */
public final class ApkUpdateIdentity {
    public final String packageName;
    public final String versionName;
    public final long versionCode;
    public final Set signingCertificateSha256;

    public ApkUpdateIdentity(String packageName, String versionName, long versionCode, Set signingCertificateSha256) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.signingCertificateSha256 = signingCertificateSha256;
    }
}
