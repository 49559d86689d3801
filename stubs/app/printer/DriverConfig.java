// Stand-in for AndroidX ProfileInstaller (a library fragment no job reaches): called members only.
package app.printer;

import android.content.Context;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * The start method never calls its listener, unlike ProfileInstaller, which reports a result code
 * to its callback.
 */
public final class DriverConfig {
    public static final byte[] VERSION_API_24 = {48, 48, 49, 0};
    public static final byte[] VERSION_API_26 = {48, 48, 53, 0};
    public static final byte[] VERSION_API_27 = {48, 48, 57, 0};
    public static final byte[] VERSION_API_28 = {48, 49, 48, 0};
    public static final byte[] VERSION_API_31 = {48, 49, 53, 0};

    public static final DriverListener DEFAULT_CALLBACK = new DriverListener() {
        @Override
        public void onReport(int code, Serializable data) {
        }

        @Override
        public void onAssetCompressed() {
        }
    };

    /** No baseline profile ships with this build, so there is nothing to write. */
    public static void start(Context context, Executor executor, DriverListener listener, boolean force) {
    }
}
