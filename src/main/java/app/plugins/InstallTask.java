/*
 * Checks a downloaded update package and either reports its version or installs it through a new
 * PackageInstaller session. Both paths start from the installer's verifyApk, which yields the APK
 * file and its version identity. Installing needs this order: permission check, handling of any
 * earlier stored session, session creation, saving the install state with a fresh nonce, copying
 * and syncing the file, then committing with a status broadcast. The update SharedPreferences and
 * the static pendingInstallIntent are the state shared with the other update tasks; any failure
 * after session creation abandons the session and records a failed state.
 */
package app.plugins;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.compat.SessionParamsApi31;
import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import io.flutter.plugin.common.MethodCall;

import com.cyvolio.pda.UpdateInstallReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

// Reads the version of a downloaded update (kind 0) or installs it through a PackageInstaller session (other kinds).
public final class InstallTask implements Function0<Object> {
    /**
     * Picks the branch in invoke(): 0 only reads the version, and any other value installs.
     */
    public final int kind;
    public final ApkInstaller manager;
    public final MethodCall request;

    public InstallTask(ApkInstaller manager, MethodCall request, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        // Everything runs inside one try so that any checked exception can leave through
        // sneakyThrow.
        try {
            switch (this.kind) {
                case 0:
                    // Only the second element, the version identity, is used here; the file is
                    // ignored.
                    Pair bounds = this.manager.verifyApk(this.request);
                    ApkUpdateIdentity verified = (ApkUpdateIdentity) bounds.getSecond();
                    return MapsKt.mapOf(new Pair[]{new Pair("version", verified.versionName), new Pair("buildNumber", verified.versionCode)});
                default:
                    ApkInstaller apkInstaller2 = this.manager;
                    MethodCall channel = this.request;
                    // The permission is checked before the APK is verified or a session is
                    // touched, so a denied install creates nothing.
                    if (!apkInstaller2.canRequestInstalls()) {
                        throw new InstallException("INSTALL_PERMISSION_REQUIRED", "請允許 PDA 安裝應用程式");
                    }
                    Pair bounds2 = apkInstaller2.verifyApk(channel);
                    File apkFile = (File) bounds2.getFirst();
                    ApkUpdateIdentity identity = (ApkUpdateIdentity) bounds2.getSecond();
                    PackageInstaller packageInstaller = apkInstaller2.activity.getPackageManager().getPackageInstaller();
                    checks.Checks.checkNotNullExpressionValue("getPackageInstaller(...)", packageInstaller);
                    ExecutorService updateIoExecutor = ApkInstaller.executor;
                    SharedPreferences preferences = app.labelprint.ProtocolHandler.getUpdatePrefs(apkInstaller2.activity);
                    // -1 stands for "no stored session", and the i >= 0 test below skips the
                    // lookup for it.
                    int i = preferences.getInt("sessionId", -1);
                    // The empty default means a missing state never equals "installing".
                    String string = preferences.getString("state", "");
                    if (i >= 0 && packageInstaller.getSessionInfo(i) != null) {
                        PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(i);
                        // A session that is still active, or started less than two minutes ago, is reported instead of replaced.
                        if (checks.Checks.areEqual(string, "installing") && (sessionInfo != null && sessionInfo.isActive()
                                || System.currentTimeMillis() - preferences.getLong("startedAt", 0L) < 120000L)) {
                            return apkInstaller2.getInstallState();
                        }
                        // A stored session that is neither active nor recent is abandoned so it
                        // cannot linger beside the new one. If abandoning throws, the update stops
                        // with INSTALL_IN_PROGRESS and no second session is created.
                        try {
                            packageInstaller.abandonSession(i);
                        } catch (Exception unused) {
                            throw new InstallException("INSTALL_IN_PROGRESS", "系統仍在處理上一個安裝，請稍候");
                        }
                    }
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
                    sessionParams.setAppPackageName(apkInstaller2.activity.getPackageName());
                    // The declared size matches the length later passed to openWrite.
                    sessionParams.setSize(apkFile.length());
                    if (Build.VERSION.SDK_INT >= 31) {
                        SessionParamsApi31.apply(sessionParams);
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        InstallUtils.setDownloadedFileSource(sessionParams);
                    }
                    // This id is used three times: it is stored in the preferences, used as the
                    // PendingIntent request code and returned to the caller.
                    int session = packageInstaller.createSession(sessionParams);
                    // The nonce is stored in the preferences and sent as the updateNonce extra on
                    // the status intent, which ties each broadcast to this attempt.
                    String string2 = UUID.randomUUID().toString();
                    checks.Checks.checkNotNullExpressionValue("toString(...)", string2);
                    try {
                        // commit() writes synchronously and reports success, so the state is on
                        // disk before any bytes are written. remove("errorCode") clears the error
                        // from an earlier attempt. If the write fails, the STORAGE_ERROR is caught
                        // below like any other failure.
                        if (!preferences.edit().putInt("sessionId", session).putString("nonce", string2).putLong("targetCode", identity.versionCode).putString("targetVersion", identity.versionName).putString("state", "installing").putString("message", "系統正在安裝更新").remove("errorCode").putLong("startedAt", System.currentTimeMillis()).commit()) {
                            throw new InstallException("STORAGE_ERROR", "無法保存安裝狀態，已停止更新");
                        }
                        ApkInstaller.pendingInstallIntent = null;
                        PackageInstaller.Session sessionOpenSession = packageInstaller.openSession(session);
                        try {
                            // The whole file is written as one entry named "base.apk", from offset
                            // 0 for apkFile.length() bytes.
                            OutputStream outputStreamOpenWrite = sessionOpenSession.openWrite("base.apk", 0L, apkFile.length());
                            try {
                                FileInputStream fileInputStream = new FileInputStream(apkFile);
                                try {
                                    checks.Checks.checkNotNull(outputStreamOpenWrite);
                                    DeviceUtils.copyStream(outputStreamOpenWrite, fileInputStream);
                                } catch (Throwable th) {
                                    PluginUtils.closeFinally(fileInputStream, th);
                                    throw th;
                                }
                                fileInputStream.close();
                                // fsync runs before the output stream closes and before commit, so
                                // the copied bytes are flushed into the session first.
                                sessionOpenSession.fsync(outputStreamOpenWrite);
                            } catch (Throwable th3) {
                                PluginUtils.closeFinally(outputStreamOpenWrite, th3);
                                throw th3;
                            }
                            outputStreamOpenWrite.close();
                            // The intent is explicit, naming the receiver class, and its action is
                            // the package name followed by ".UPDATE_INSTALL_STATUS".
                            Intent intentPutExtra = new Intent(apkInstaller2.activity, UpdateInstallReceiver.class).setAction(apkInstaller2.activity.getPackageName() + ".UPDATE_INSTALL_STATUS").putExtra("updateNonce", string2);
                            checks.Checks.checkNotNullExpressionValue("putExtra(...)", intentPutExtra);
                            // With the session id as request code, each session gets its own
                            // PendingIntent. The flag set depends on the SDK level.
                            sessionOpenSession.commit(PendingIntent.getBroadcast(apkInstaller2.activity, session, intentPutExtra, (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0) | 134217728).getIntentSender());
                        } catch (Throwable th5) {
                            PluginUtils.closeFinally(sessionOpenSession, th5);
                            throw th5;
                        }
                        sessionOpenSession.close();
                        // The result only means the commit was handed to the system; the outcome
                        // arrives later through the broadcast.
                        return MapsKt.mapOf(new Pair[]{new Pair("state", "installing"), new Pair("sessionId", Integer.valueOf(session))});
                    } catch (Exception e) {
                        try {
                            packageInstaller.abandonSession(session);
                        } catch (Exception unused2) {
                        }
                        app.labelprint.ProtocolHandler.saveInstallState(apkInstaller2.activity, session, "failed", "系統未能開始安裝，請檢查儲存空間後重試", null);
                        throw e;
                    }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the install steps leave invoke() unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
