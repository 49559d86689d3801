/*
 * Drives the update method channel through a MainActivity built by Robolectric, with the shadow
 * package manager supplying what the system would read from APK files and the shadow
 * PackageInstaller holding install sessions. start() signs the app's own package with KEY, allows
 * install requests and creates the updates directory under filesDir. apk() writes a small zip into
 * that directory and registers the PackageInfo returned for its path, so validation turns on the
 * registered package, version and signer and on the zip's entry names. installer() replays the
 * installer's status broadcast through the PendingIntent the app created for a session, and
 * UpdateInstallReceiver turns it into the state that getInstallStatus reports.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import com.cyvolio.pda.MainActivity;
import com.cyvolio.pda.UpdateInstallReceiver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import result.RecordedAnswer;

/** The update channel over Robolectric's package manager and installer (the system's part). */
@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    /**
     * KEY signs the installed app and every acceptable APK; OTHER_KEY exists only to cause
     * SIGNATURE_MISMATCH.
     */
    static final Signature KEY = new Signature(new byte[] {1, 2, 3});
    static final Signature OTHER_KEY = new Signature(new byte[] {9});
    MainActivity activity;
    ShadowPackageManager packages;
    File updates;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
        PackageInfo own = packages.getInternalMutablePackageInfo("com.cyvolio.pda");
        // Validation compares APK signers with these, so an APK signed by KEY matches.
        own.signingInfo = signers(KEY);

        // Allowed by default; needsThePermissionToInstall turns it off.
        packages.setCanRequestPackageInstalls(true);
        updates = new File(activity.getFilesDir(), "updates");
        updates.mkdirs();
    }

    static SigningInfo signers(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signature});
        return info;
    }

    /** An APK file in the update directory, and the package the system reads from it. */
    String apk(String name, String packageName, String versionName, long versionCode, Signature signer, String... entries) throws IOException {
        File file = new File(updates, name);
        // One four-byte manifest entry plus a one-byte entry per name in entries; a name such as
        // lib/mips/libx.so is what triggers UNSUPPORTED_DEVICE.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(0);
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signers(signer);
        // From here the package manager returns this info for the file's path, whatever the zip
        // holds.
        packages.setPackageArchiveInfo(file.getPath(), info);
        return file.getPath();
    }

    String call(String method, Object arguments) {
        RecordedAnswer answer = new RecordedAnswer();
        activity.getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/update", method, arguments, answer);
        // Waits up to 2.5 seconds; null means no answer came.
        return answer.await(2500);
    }

    /**
     * build is an Object so tests can pass null: a missing build number is accepted, a missing
     * version is not.
     */
    static Map<String, Object> update(String path, String version, Object build) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("filePath", path);
        arguments.put("expectedVersion", version);
        arguments.put("expectedBuildNumber", build);
        return arguments;
    }

    /** The package installer reports the committed session's status to the app. */
    void installer(int session, int status, Intent confirm) throws PendingIntent.CanceledException {
        Intent base = new Intent(activity, UpdateInstallReceiver.class).setAction("com.cyvolio.pda.UPDATE_INSTALL_STATUS");
        // FLAG_NO_CREATE only returns a PendingIntent the app already created with this session id
        // as request code and a matching intent; otherwise it is null and send throws.
        PendingIntent committed = PendingIntent.getBroadcast(activity, session, base, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Because the PendingIntent is mutable, these extras are filled into the broadcast it
        // sends.
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirm != null) {
            result.putExtra(Intent.EXTRA_INTENT, confirm);
        }
        committed.send(activity, 0, result);
        // Delivers the broadcast to the receiver before the next assertion reads the status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsTheInstalledVersionAndItsDirectory() {
        // The installed app reports version 1.0, build 1, which newer APKs are compared against.
        assertEquals("success {version=1.0, buildNumber=1}", call("getInstalledVersion", null));
        assertEquals("success " + updates.getAbsolutePath(), call("getUpdateDirectory", null));
        assertEquals("success true", call("canRequestPackageInstalls", null));
        assertEquals("notImplemented", call("unknown", null));
    }

    @Test
    public void validatesANewerBuildOfThisApp() throws IOException {
        String path = apk("app.apk", "com.cyvolio.pda", "1.1", 2, KEY);
        assertEquals("success {version=1.1, buildNumber=2}", call("validateApk", update(path, "1.1", 2)));
        // Without an expected build number, the version alone has to match.
        assertEquals("success {version=1.1, buildNumber=2}", call("validateApk", update(path, "1.1", null)));
    }

    @Test
    public void rejectsApksThatMustNotBeInstalled() throws IOException {
        assertEquals("error INVALID_ARGUMENT", call("validateApk", Collections.emptyMap()));
        String path = apk("app.apk", "com.cyvolio.pda", "1.1", 2, KEY);
        // Each call breaks one rule in turn: missing version, version differs, build differs, not
        // newer than the installed build, another package, another signer, a native library for an
        // unsupported ABI.
        assertEquals("error INVALID_ARGUMENT", call("validateApk", update(path, null, null)));
        assertEquals("error VERSION_MISMATCH", call("validateApk", update(path, "1.2", null)));
        assertEquals("error VERSION_MISMATCH", call("validateApk", update(path, "1.1", 3)));
        assertEquals("error VERSION_NOT_NEWER", call("validateApk", update(apk("old.apk", "com.cyvolio.pda", "1.0", 1, KEY), "1.0", 1)));
        assertEquals("error PACKAGE_MISMATCH", call("validateApk", update(apk("other.apk", "com.other", "1.1", 2, KEY), "1.1", 2)));
        assertEquals("error SIGNATURE_MISMATCH", call("validateApk", update(apk("signed.apk", "com.cyvolio.pda", "1.1", 2, OTHER_KEY), "1.1", 2)));
        assertEquals("error UNSUPPORTED_DEVICE", call("validateApk", update(apk("abi.apk", "com.cyvolio.pda", "1.1", 2, KEY, "lib/mips/libx.so"), "1.1", 2)));
    }

    @Test
    public void acceptsOnlyApkFilesInsideTheUpdateDirectory() throws IOException {
        // "updates2" starts with the same characters as "updates" but lies outside it, and is
        // rejected.
        File outside = new File(activity.getFilesDir(), "updates2/app.apk");
        outside.getParentFile().mkdirs();
        outside.createNewFile();
        assertEquals("error INVALID_APK", call("validateApk", update(outside.getPath(), "1.1", 2)));
        // A missing file and a one-byte file that is no zip are both INVALID_APK.
        assertEquals("error INVALID_APK", call("validateApk", update(new File(updates, "missing.apk").getPath(), "1.1", 2)));
        File notAnApk = new File(updates, "notes.apk");
        try (FileOutputStream out = new FileOutputStream(notAnApk)) {
            out.write(1);
        }
        assertEquals("error INVALID_APK", call("validateApk", update(notAnApk.getPath(), "1.1", 2)));
    }

    @Test
    public void installsThroughAnInstallerSessionAndReportsItsOutcome() throws Exception {
        String path = apk("app.apk", "com.cyvolio.pda", "1.1", 2, KEY);
        String answer = call("installApk", update(path, "1.1", 2));
        // The answer carries the session id; the test reads the same session back from
        // getMySessions.
        assertTrue(answer, answer.startsWith("success {state=installing, sessionId="));
        int session = activity.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // On pending user action the app starts the installer's confirm intent and waits for
        // confirmation.
        installer(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertTrue(call("getInstallStatus", null).contains("state=awaiting_confirmation"));
        assertEquals("success true", call("continueInstall", null));

        PackageInfo installed = packages.getInternalMutablePackageInfo("com.cyvolio.pda");
        // The installed package is raised to build 2 before success is reported, as after a real
        // install.
        installed.setLongVersionCode(2);
        installer(session, PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(call("getInstallStatus", null).contains("state=installed"));
        // clearInstallStatus answers null and returns the state to idle.
        assertEquals("success null", call("clearInstallStatus", null));
        assertTrue(call("getInstallStatus", null).contains("state=idle"));
    }

    @Test
    public void theReceiverIgnoresStatusOfOtherSessionsAndReportsFailures() throws Exception {
        String path = apk("app.apk", "com.cyvolio.pda", "1.1", 2, KEY);
        call("installApk", update(path, "1.1", 2));
        int session = activity.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
        Context context = activity.getApplication();
        // Sent straight to the receiver with the right session and a failure status but the wrong
        // nonce, so the status must stay installing.
        Intent stranger = new Intent(context, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra("updateNonce", "not-the-nonce");
        new UpdateInstallReceiver().onReceive(context, stranger);
        assertTrue(call("getInstallStatus", null).contains("state=installing"));

        // STATUS_FAILURE_INVALID is reported as failed with errorCode INVALID_APK.
        installer(session, PackageInstaller.STATUS_FAILURE_INVALID, null);
        String status = call("getInstallStatus", null);
        assertTrue(status, status.contains("state=failed") && status.contains("errorCode=INVALID_APK"));
    }

    @Test
    public void needsThePermissionToInstall() throws IOException {
        packages.setCanRequestPackageInstalls(false);
        assertEquals("error INSTALL_PERMISSION_REQUIRED", call("installApk", update(apk("app.apk", "com.cyvolio.pda", "1.1", 2, KEY), "1.1", 2)));
        // With no install under way for lack of permission, continueInstall answers false.
        assertEquals("success false", call("continueInstall", null));
        assertEquals("success true", call("openUnknownAppSourcesSettings", null));
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        // The settings screen is opened for the app's own package through a package: URI.
        assertEquals("package:com.cyvolio.pda", settings.getDataString());
        // setForeground is only required to give some answer.
        assertNotNull(call("setForeground", Collections.singletonMap("value", false)));
    }
}
