/*
 * Checked exception that pairs a short code, such as INVALID_APK or SIGNATURE_MISMATCH, with a
 * message, as thrown by ApkInstaller.
 */
package app.plugins;

public final class InstallException extends Exception {
    public final String code;
    public final String message;

    @Override
    public final String getMessage() {
        return message;
    }

    public InstallException(final String code, final String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
