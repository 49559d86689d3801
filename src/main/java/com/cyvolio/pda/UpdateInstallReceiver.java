/*
 * Handles the result broadcast of a PackageInstaller session and records its outcome through
 * ProtocolHandler.saveInstallState. A broadcast is ignored unless its session id and update nonce
 * match the values stored in the update preferences. A pending-user-action result stores the
 * system confirmation intent in ApkInstaller and launches it if the app is in the foreground.
 * Success and failure results save a state with a user-facing message.
 */
package com.cyvolio.pda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.labelprint.ProtocolHandler;

import java.util.concurrent.ExecutorService;

import app.plugins.ApkInstaller;
import app.plugins.InstallUtils;

import checks.Checks;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Checks.checkNotNullParameter("context", context);
        Checks.checkNotNullParameter("intent", intent);
        ExecutorService executor = ApkInstaller.executor;
        SharedPreferences p = ProtocolHandler.getUpdatePrefs(context);
        // Attempt to find the pending session that PackageInstaller is reporting
        int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
        // The defaults differ so that absent values never match: a missing extra gives -1 and is
        // rejected, and a missing stored id gives -2, which no valid id equals.
        if (sessionId < 0 || sessionId != p.getInt("sessionId", -2)) {
            return;
        }
        // The broadcast must carry the nonce saved for this update, so a result that does not
        // carry it is ignored.
        if (!Checks.areEqual(intent.getStringExtra("updateNonce"), p.getString("nonce", null))) {
            return;
        }
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmationIntent;
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 the intent is read through a helper, and older versions use the
                // untyped getParcelableExtra.
                confirmationIntent = (Intent) InstallUtils.getInstallIntent(intent);
            } else {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            ApkInstaller.pendingInstallIntent = confirmationIntent;
            ProtocolHandler.saveInstallState(context, sessionId, "awaiting_confirmation", "請在系統畫面確認安裝", null);
            // Open the system confirmation screen only while the app is in the foreground
            if (confirmationIntent != null && ApkInstaller.foreground) {
                try {
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmationIntent);
                } catch (Exception ignored) {
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            ProtocolHandler.saveInstallState(context, sessionId, "installed", "安裝完成", null);
        } else {
            String message = "系統未完成安裝，請稍後重試";
            // Reads the same status extra as above, so it equals status here; failure codes not
            // listed below keep the generic retry message.
            int failureStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            switch (failureStatus) {
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    message = "安裝已取消；安裝包已保留，可再試一次";
                    break;
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    message = "系統或裝置管理政策阻止安裝，請聯絡管理員";
                    break;
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    message = "安裝包與目前應用程式衝突，請聯絡管理員；不要解除安裝 PDA";
                    break;
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    message = "此安裝包不支援目前裝置，請聯絡管理員";
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                    message = "安裝包驗證失敗，請重新下載";
                    break;
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    message = "裝置儲存空間不足，請清理其他檔案後重試；不要清除 PDA 資料";
                    break;
            }
            // Only an invalid package gets the INVALID_APK error code, and every other failure
            // stores null.
            ProtocolHandler.saveInstallState(
                    context,
                    sessionId,
                    "failed",
                    message,
                    failureStatus == PackageInstaller.STATUS_FAILURE_INVALID
                    ? "INVALID_APK"
                    : null);
        }
    }
}
