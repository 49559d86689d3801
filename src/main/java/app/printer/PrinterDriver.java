/*
 * Holds a printer driver's collaborators and picks version bytes from the running Android SDK
 * level. report reaches the listener only through the executor, wrapped in a PrintTask. openAsset
 * opens packaged assets and tells the listener when one is stored compressed.
 */
package app.printer;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class PrinterDriver {
    public final Executor executor;
    public final String fontPath;
    public final File tempDir;
    public byte[] data;
    public DriverEntry[] entries;
    public final DriverListener listener;
    public boolean processed = false;
    public final byte[] versionBytes;

    public PrinterDriver(AssetManager assetManager, Executor executor, DriverListener listener, String fontPath, File tempDir) {
        byte[] bArr;
        this.executor = executor;
        this.listener = listener;
        this.fontPath = fontPath;
        this.tempDir = tempDir;
        int i = Build.VERSION.SDK_INT;
        // Pick the version data matching the running SDK level; older levels get none.
        if (i >= 31) {
            bArr = DriverConfig.VERSION_API_31;
        } else if (i == 30 || i == 29 || i == 28) {
            bArr = DriverConfig.VERSION_API_28;
        } else if (i == 27) {
            bArr = DriverConfig.VERSION_API_27;
        } else if (i == 26) {
            bArr = DriverConfig.VERSION_API_26;
        } else if (i == 24 || i == 25) {
            bArr = DriverConfig.VERSION_API_24;
        } else {
            bArr = null;
        }
        this.versionBytes = bArr;
    }

    public final void report(int errorCode, Serializable msg) {
        // The listener is reached only through the executor, so the thread and timing of onReport
        // are those of the executor.
        this.executor.execute(new PrintTask(this, errorCode, msg));
    }

    public final FileInputStream openAsset(AssetManager assetManager, String str) throws IOException {
        try {
            // openFd cannot open compressed assets; any IOException other than
            // FileNotFoundException propagates to the caller.
            return assetManager.openFd(str).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // Notify the listener when the asset is stored compressed.
            if (message != null && message.contains("compressed")) {
                this.listener.onAssetCompressed();
            }
            // Callers get null rather than an exception for a missing or compressed asset.
            return null;
        }
    }
}
