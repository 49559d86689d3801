package app.plugins;

import java.util.concurrent.ExecutorService;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

// Update tasks: clear the stored install state (kind 0), report the installed version (kind 1),
// return the update directory path (kind 2) or return the current install state (other kinds).
public final class PluginTask implements Function0<Object> {
    public final int kind;
    public final ApkInstaller manager;

    public PluginTask(ApkInstaller manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ApkInstaller apkInstaller = this.manager;
                ExecutorService updateIoExecutor = ApkInstaller.executor;
                // commit() writes synchronously, so every stored update key, not just the state,
                // is gone before the pending install intent is dropped.
                app.labelprint.ProtocolHandler.getUpdatePrefs(apkInstaller.activity).edit().clear().commit();
                ApkInstaller.pendingInstallIntent = null;
                return null;
            case 1:
                ApkUpdateIdentity installed = this.manager.getInstalledVersion();
                // Uses the same keys as the downloaded-update result in InstallTask, so the two
                // maps can be compared field by field.
                return MapsKt.mapOf(new Pair[]{new Pair("version", installed.versionName), new Pair("buildNumber", installed.versionCode)});
            case 2:
                return this.manager.getUpdateDirectory().getAbsolutePath();
            default:
                return this.manager.getInstallState();
        }
    }
}
