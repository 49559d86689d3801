/*
 * Handles a Flutter method channel that checks a downloaded APK update against the running app,
 * opens the system installer and reports install progress. onMethodCall switches on the method
 * name. Quick queries and activity launches answer inline. Verification, install and status calls
 * are wrapped in PluginTask or InstallTask and queued through runAsync onto one shared
 * single-thread executor, so they run one at a time in submission order. verifyApk only accepts
 * files under getUpdateDirectory and compares the archive's identity from toAppPackageInfo with
 * the installed app's, while getInstallState reconciles a status kept in update preferences with
 * the installed version code and the installer session.
 */
package app.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import com.cyvolio.pda.MainActivity;

import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import tasks.TaskRunnable;
import app.labelprint.ProtocolHandler;
import app.permissions.PluginUtils;
import checks.Checks;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class ApkInstaller implements MethodCallHandler {
    /**
     * A single worker thread, so every task given to runAsync runs serially and two validations or
     * installs never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is shared across threads; continueInstall reads it and relaunches it,
     * and null means nothing is pending, so continueInstall answers false.
     */
    public static volatile Intent pendingInstallIntent;
    /**
     * Written by setForeground from the channel; it is true until the first such call.
     */
    public static volatile boolean foreground = true;
    public final MainActivity activity;

    public ApkInstaller(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(final MethodCall call, final Result result) {
        String m = call.method;
        if (m == null) {
            result.notImplemented();
            return;
        }

        // Switches on the string hash, then confirms with equals; a name that only matches a hash
        // hits break and ends at notImplemented.
        switch (m.hashCode()) {
            case -1834127547:
                if (m.equals("setForeground")) {
                    // Only an argument equal to true sets the flag; a missing or non-true value
                    // clears it.
                    foreground = Checks.areEqual(call.argument("value"), true);
                    result.success(null);
                    return;
                }
                break;
            case -1478596748:
                if (m.equals("getInstalledVersion")) {
                    runAsync(result, new PluginTask(this, 1));
                    return;
                }
                break;
            case -1350612698:
                if (m.equals("validateApk")) {
                    // validateApk and installApk both wrap the call in an InstallTask and differ
                    // only in the trailing integer.
                    runAsync(result, new InstallTask(this, call, 0));
                    return;
                }
                break;
            case -220419730:
                if (m.equals("getUpdateDirectory")) {
                    runAsync(result, new PluginTask(this, 2));
                    return;
                }
                break;
            case 900412033:
                if (m.equals("installApk")) {
                    runAsync(result, new InstallTask(this, call, 1));
                    return;
                }
                break;
            case 1051878911:
                if (m.equals("canRequestPackageInstalls")) {
                    // Answered synchronously because canRequestInstalls only queries the package
                    // manager and catches its own exceptions.
                    result.success(canRequestInstalls());
                    return;
                }
                break;
            case 1211127540:
                if (m.equals("continueInstall")) {
                    // Reads the volatile field once, so the null check and the launch use the same
                    // intent.
                    final var intent = pendingInstallIntent;
                    if (intent == null) {
                        result.success(false);
                        return;
                    }
                    try {
                        // Any launch failure, such as no activity resolving the intent, becomes a
                        // NO_INSTALLER error instead of escaping to the channel.
                        activity.startActivity(intent.addFlags(268435456));
                        result.success(true);
                    } catch (final Exception e) {
                        result.error("NO_INSTALLER", "\u7121\u6cd5\u958b\u555f\u7cfb\u7d71\u5b89\u88dd\u756b\u9762\uff0c\u8acb\u806f\u7d61\u7ba1\u7406\u54e1", null);
                    }
                    return;
                }
                break;
            case 1505148343:
                if (m.equals("getInstallStatus")) {
                    runAsync(result, new PluginTask(this, 3));
                    return;
                }
                break;
            case 2004738080:
                if (m.equals("clearInstallStatus")) {
                    runAsync(result, new PluginTask(this, 0));
                    return;
                }
                break;
            case 2031863386:
                if (m.equals("openUnknownAppSourcesSettings")) {
                    try {
                        // API 26 and later have a per-app unknown-sources screen addressed by a
                        // package: URI; older releases only offer the general security settings.
                        Intent intent = Build.VERSION.SDK_INT >= 26
                            ? new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package\u003A" + activity.getPackageName()))
                            : new Intent("android.settings.SECURITY_SETTINGS");
                        activity.startActivity(intent.addFlags(268435456));
                        result.success(true);
                    } catch (final Exception error) {
                        result.error("SETTINGS_ERROR", "\u7121\u6cd5\u958b\u555f\u5b89\u88dd\u6b0a\u9650\u8a2d\u5b9a\uff0c\u8acb\u5728\u7cfb\u7d71\u8a2d\u5b9a\u5141\u8a31\u0020PDA\u0020\u5b89\u88dd\u61c9\u7528\u7a0b\u5f0f", null);
                    }
                    return;
                }
                break;
        }
        result.notImplemented();
    }

    public final boolean canRequestInstalls() {
        try {
            // Below API 26, installing from unknown sources is not a per-app permission, so true
            // is returned; any exception reports false.
            return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
        } catch (final Exception error) {
            return false;
        }
    }

    public final ApkUpdateIdentity getInstalledVersion() {
        try {
            // Requests signing data with the flag that matches the API level, so toAppPackageInfo
            // finds certificates where it looks for them.
            PackageInfo installedPackage = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES
            );
            return ApkInstaller.toAppPackageInfo(installedPackage);
        } catch (Throwable error) {
            // sneakyThrow lets a missing package or a missing SHA-256 provider escape unchecked
            // from this method, which declares no exceptions.
            throw sneakyThrow(error);
        }
    }

    /**
     * Builds the status map for the channel from the update prefs keys targetCode, state, message,
     * sessionId, startedAt and errorCode.
     */
    public final Map getInstallState() {
        Context context = activity;
        var prefs = ProtocolHandler.getUpdatePrefs(context);
        long target = prefs.getLong("targetCode", 0L);
        // A recorded target that the installed versionCode has reached wins outright: targetCode
        // 42 with installed 42 returns installed, whatever state is stored.
        if (target > 0L && getInstalledVersion().versionCode >= target) return MapsKt.mapOf(new Pair[] {
            new Pair("state", "installed"),
            new Pair("targetCode", target)
        });
        String state = prefs.getString("state", "idle");
        if (state == null) state = "idle";
        String message = prefs.getString("message", "");
        if (message == null) message = "";
        // Reaching here means no target was recorded or it was not reached, so a stored installed
        // claim is downgraded to failed.
        if (state.equals("installed")) {
            state = "failed";
            message = "\u5c1a\u672a\u78ba\u8a8d\u65b0\u7248\u751f\u6548\uff0c\u8acb\u91cd\u65b0\u958b\u555f\u0020PDA\u0020\u5f8c\u6aa2\u67e5";
        }
        // An installing or awaiting_confirmation state whose session id the installer no longer
        // knows is treated as abandoned.
        if ((state.equals("installing") || state.equals("awaiting_confirmation"))
            && context.getPackageManager().getPackageInstaller().getSessionInfo(prefs.getInt("sessionId", -1)) == null
        ) {
            state = "failed";
            message = "\u5b89\u88dd\u672a\u5b8c\u6210\uff1b\u5b89\u88dd\u5305\u5df2\u4fdd\u7559\uff0c\u53ef\u518d\u8a66\u4e00\u6b21";
        }
        // Looked up again because state may have changed above; a null session keeps the next
        // check from firing.
        var session = context.getPackageManager().getPackageInstaller().getSessionInfo(prefs.getInt("sessionId", -1));
        // An inactive session at least 120000 ms (two minutes) past startedAt is reported as
        // failed; a missing startedAt defaults to 0, so the elapsed time is huge and it fails at
        // once.
        if (state.equals("installing") && session != null && !session.isActive()
            && java.lang.System.currentTimeMillis() - prefs.getLong("startedAt", 0L) >= 120000L
        ) {
            state = "failed";
            message = "\u7cfb\u7d71\u5c1a\u672a\u5b8c\u6210\u5b89\u88dd\uff0c\u53ef\u6309\u91cd\u8a66\u518d\u6b21\u958b\u555f\u5b89\u88dd\u6d41\u7a0b";
        }
        // errorCode is passed through as stored and may be null.
        return MapsKt.mapOf(new Pair[] {
            new Pair("state", state),
            new Pair("message", message),
            new Pair("targetCode", target),
            new Pair("errorCode", prefs.getString("errorCode", null))
        });
    }

    /**
     * Checks that filePath names an APK fit to install over the running app and returns the
     * canonical file with its identity; each rejection throws InstallException with its own code.
     * Cheap path and size checks run before parsing, and identity checks run before the zip is
     * opened.
     */
    public final Pair verifyApk(MethodCall call) throws IOException, NoSuchAlgorithmException, InstallException {
        String path = (String) call.argument("filePath");
        if (path == null) throw new InstallException("INVALID_ARGUMENT", "\u627e\u4e0d\u5230\u5b89\u88dd\u5305");
        // Canonicalising resolves .. segments and symlinks before the containment test.
        var apk = new File(path).getCanonicalFile();
        // The trailing separator stops a sibling such as updates-old from matching the updates
        // prefix.
        var root = getUpdateDirectory().getCanonicalPath() + File.separator;
        // The size must be from 1 byte up to 262144000 bytes (250 MiB).
        if (!apk.getPath().startsWith(root)
            || !apk.isFile() || apk.length() <= 0L || apk.length() > 262144000L
        ) throw new InstallException("INVALID_APK", "\u5b89\u88dd\u5305\u7121\u6548\uff0c\u8acb\u91cd\u65b0\u4e0b\u8f09");
        PackageInfo raw = activity.getPackageManager().getPackageArchiveInfo(
            apk.getPath(),
            Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES
        );
        // Null means the package manager could not parse the archive.
        if (raw == null) throw new InstallException("INVALID_APK", "\u5b89\u88dd\u5305\u4e0d\u5b8c\u6574\u6216\u683c\u5f0f\u932f\u8aa4\uff0c\u8acb\u91cd\u65b0\u4e0b\u8f09");
        var apkInfo = toAppPackageInfo(raw);
        String version = (String) call.argument("expectedVersion");
        if (version == null) throw new InstallException("INVALID_ARGUMENT", "\u7f3a\u5c11\u9810\u671f\u7248\u672c");
        Number buildNumber = (Number) call.argument("expectedBuildNumber");
        // expectedBuildNumber is optional; when it is absent, only the version name is compared.
        Long build = buildNumber != null ? buildNumber.longValue() : null;
        var installed = getInstalledVersion();
        if (!apkInfo.packageName.equals(installed.packageName))
            throw new InstallException("PACKAGE_MISMATCH", "\u5b89\u88dd\u5305\u4e0d\u662f\u9580\u5e97\u0020PDA\uff0c\u8acb\u806f\u7d61\u7ba1\u7406\u54e1");
        // Example: expected version 1.4.0 with build 40 rejects an APK named 1.4.0 whose
        // versionCode is 39.
        if (!apkInfo.versionName.equals(version) || build != null && apkInfo.versionCode != build)
            throw new InstallException("VERSION_MISMATCH", "\u5b89\u88dd\u5305\u8207\u767c\u5e03\u7248\u672c\u4e0d\u7b26\uff0c\u8acb\u806f\u7d61\u7ba1\u7406\u54e1\u91cd\u65b0\u767c\u5e03");
        // The APK must be strictly newer, so an equal version code is rejected too.
        if (apkInfo.versionCode <= installed.versionCode)
            throw new InstallException("VERSION_NOT_NEWER", "\u5b89\u88dd\u5305\u7248\u672c\u78bc\u672a\u9ad8\u65bc\u76ee\u524d\u7248\u672c\uff0c\u8acb\u806f\u7d61\u7ba1\u7406\u54e1");
        // The empty-set test comes first because two empty signer sets would otherwise compare
        // equal.
        if (apkInfo.signingCertificateSha256.isEmpty()
            || !apkInfo.signingCertificateSha256.equals(installed.signingCertificateSha256)
        ) throw new InstallException("SIGNATURE_MISMATCH", "\u5b89\u88dd\u5305\u7c3d\u7ae0\u4e0d\u7b26\uff0c\u5df2\u505c\u6b62\u66f4\u65b0\uff1b\u8acb\u52ff\u89e3\u9664\u5b89\u88dd\u0020PDA");
        int minimumSdkVersion = Build.VERSION.SDK_INT;
        var appInfo = raw.applicationInfo;
        // A missing applicationInfo is treated as minSdk 1, which places no restriction.
        if ((appInfo == null ? 1 : appInfo.minSdkVersion) > minimumSdkVersion)
            throw new InstallException("UNSUPPORTED_DEVICE", "此版本不支援目前\u0020Android\u0020系統");
        ZipFile zip = new ZipFile(apk);
        try {
            Enumeration entries = zip.entries();
            // Entries are mapped, filtered and converted lazily by ZipEntryMapper instances; the
            // loop below collects the converted values into an insertion-ordered set.
            Sequence entrySequence = SequencesKt.asSequence(CollectionsKt.iterator(entries));
            Sequence filteredSequence = SequencesKt.map(entrySequence, new ZipEntryMapper(0));
            Sequence mappedSequence = SequencesKt.filter(filteredSequence, (Function1) new ZipEntryMapper(1));
            Function1 abiOf = new ZipEntryMapper(2);
            // Distinct ABIs found among the APK's entries.
            Iterator iterator = mappedSequence.iterator();
            Collection abis;
            // The empty and single-element cases avoid allocating a LinkedHashSet.
            if (!iterator.hasNext()) {
                abis = Collections.emptySet();
            } else {
                Object first = abiOf.invoke(iterator.next());
                if (!iterator.hasNext()) {
                    abis = Collections.singleton(first);
                } else {
                    LinkedHashSet collected = new LinkedHashSet<>();
                    collected.add(first);
                    while (iterator.hasNext()) {
                        collected.add(abiOf.invoke(iterator.next()));
                    }
                    abis = collected;
                }
            }
            // An APK that yields no ABIs passes; otherwise at least one of them must appear in
            // Build.SUPPORTED_ABIS.
            if (!abis.isEmpty()) {
                var supportedAbis = ArraysKt.toSet(Build.SUPPORTED_ABIS);
                var runtimeAbis = new LinkedHashSet<>(abis);
                runtimeAbis.retainAll(supportedAbis);
                if (runtimeAbis.isEmpty()) throw new InstallException("UNSUPPORTED_DEVICE", "\u6b64\u5b89\u88dd\u5305\u4e0d\u652f\u63f4\u76ee\u524d\u88dd\u7f6e\u67b6\u69cb");
            }
        } catch (Throwable error) {
            // Closes the zip on the failure path with the error passed along, then rethrows the
            // original error.
            PluginUtils.closeFinally(zip, error);
            throw error;
        }
        // The success path closes the zip before returning.
        zip.close();
        return new Pair(apk, apkInfo);
    }

    /**
     * Creates files/updates on first use; if mkdirs fails, for example because a plain file holds
     * that name, the result is STORAGE_ERROR, thrown unchecked through sneakyThrow.
     */
    public final File getUpdateDirectory() {
        try {
            var dir = new File(activity.getFilesDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new InstallException("STORAGE_ERROR", "無法建立更新暫存，請檢查可用空間");
            return dir;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static void runAsync(final Result result, final Function0 task) {
        // Passes the task and the result to TaskRunnable on the shared executor, which keeps
        // package parsing and hashing off the calling thread.
        executor.execute(new TaskRunnable(6, task, result));
    }

    /**
     * Reduces a PackageInfo to its package name, version name, version code and the set of signer
     * SHA-256 digests.
     */
    public static ApkUpdateIdentity toAppPackageInfo(final PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            var signingInfo = packageInfo.signingInfo;
            // On API 28 and later, the APK content signers are used; a null signingInfo yields no
            // signers, which verifyApk rejects for the archive.
            signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
        } else {
            signatures = packageInfo.signatures;
        }
        Set signers;
        if (signatures != null) {
            var digests = new ArrayList<String>(signatures.length);
            for (var signature : signatures) {
                // Each signature gets a fresh digest, rendered byte by byte through
                // ZipEntryMapper(3) with no separator and no truncation limit (-1).
                var digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                digests.add(
                    ArraysKt.joinToString(digest, "", "", "", -1, "...", (Function1) new ZipEntryMapper(3))
                );
            }
            // Collected as a set, so signer order and duplicates do not affect the equality check
            // in verifyApk.
            signers = CollectionsKt.toSet(digests);
        } else {
            signers = Collections.emptySet();
        }
        // API 28 and later use the long code, which includes the major version bits; older
        // releases only have the int versionCode.
        long versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        String packageName = packageInfo.packageName;
        String versionName = packageInfo.versionName;
        // A missing versionName becomes empty, so the equals call in verifyApk never sees null.
        if (versionName == null) {
            versionName = "";
        }
        return new ApkUpdateIdentity(packageName, versionName, versionCode, signers);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
