// Stand-in for AndroidX ProfileInstaller's DiagnosticsCallback (a library fragment no job reaches): called members only.
package app.printer;

import java.io.Serializable;

public interface DriverListener {
    void onReport(int code, Serializable data);

    void onAssetCompressed();
}
