// Stand-in for the Dart side of the app (Flutter's engine and UI cannot run here): ./run FILE
// starts MainActivity under Robolectric and plays FILE's lines as the Dart UI, the scanner service
// and the package installer would, printing a transcript of what the app answers and sends.
package messaging;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import com.cyvolio.pda.MainActivity;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel.Result;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class ScriptRunner {
    static final String PREFIX = "com.cyvolio.pda/";

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(ScriptRunner.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    ActivityController<MainActivity> controller;
    Application application;
    final Set<Intent> ownBroadcasts = new HashSet<>();
    int broadcastsSeen;
    int spokenSeen;
    TextToSpeech ttsSeen;

    @Test
    public void play() throws IOException, JSONException, ReflectiveOperationException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("run.file")));
        // The device's TTS engine has the default language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        printers.PrinterStandIn.runClock();
        BinaryMessenger.dart = new BinaryMessenger.Dart() {
            @Override
            public void invoked(String channel, String method, Object arguments) {
                System.out.println("<< " + name(channel) + " invoke " + method + " " + json(arguments));
            }

            @Override
            public void event(String channel, Object event) {
                System.out.println("<< " + name(channel) + " event " + json(event));
            }
        };
        application = org.robolectric.RuntimeEnvironment.getApplication();
        // Bluetooth is on and the user has granted what the app asks for.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            play(line);
            idle(0);
        }
    }

    void play(String line) throws JSONException, ReflectiveOperationException, IOException {
        String[] words = line.split("\\s+", 4);
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor();
        switch (words[0]) {
            case "call":
                if (words.length > 3 && words[3].contains("$UPDATES")) {
                    words[3] = words[3].replace("$UPDATES", updates().getPath());
                }
                call(messenger, words[1], words[2], words.length > 3 ? value(words[3]) : null);
                return;
            case "listen":
                messenger.listen(PREFIX + words[1]);
                return;
            case "cancel":
                messenger.cancel(PREFIX + words[1]);
                return;
            case "scan": {
                Intent intent = new Intent("com.android.decodewedge.decode_action")
                        .putExtra("com.android.decode.intentwedge.barcode_string", words[1])
                        .putExtra("com.android.decode.intentwedge.barcode_type", words.length > 2 ? words[2] : null);
                ownBroadcasts.add(intent);
                application.sendBroadcast(intent);
                return;
            }
            case "printer":
                printers.PrinterStandIn.add(words[1], words[2], words.length > 3 ? words[3] : "");
                return;
            case "state":
                printers.PrinterStandIn.at(words[1]).set(words[2], Integer.parseInt(words[3]));
                return;
            case "bond":
                printers.PrinterStandIn.bond(words[1], words[2].matches("-?\\d+") ? Integer.parseInt(words[2])
                        : android.bluetooth.BluetoothDevice.class.getField("BOND_" + words[2]).getInt(null));
                return;
            case "js":
                js(words[1], words.length > 2 ? line.substring(line.indexOf(words[1]) + words[1].length()).trim() : "[]");
                return;
            case "installer":
                installer(words[1]);
                return;
            case "apk":
                apk(new File(words[1]));
                return;
            case "signer": {
                // The system's record of the running app: signed with the certificates that sign FILE.
                SigningInfo signers = signers(new File(words[1]));
                if (signers == null) {
                    System.out.println("? " + words[1] + " is not signed");
                    return;
                }
                packages().getInternalMutablePackageInfo(application.getPackageName()).signingInfo = signers;
                return;
            }
            case "unknownsources":
                // The person's switch for this app in the "install unknown apps" screen.
                packages().setCanRequestPackageInstalls(words[1].equals("on"));
                return;
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            case "destroy":
                controller.pause().stop().destroy();
                return;
            case "wait":
                idle(Long.parseLong(words[1]));
                return;
            default:
                System.out.println("? unknown line");
        }
    }

    app.printer.bridge.PrinterJsBridge bridge;

    /** A web page's call of the JavaScript printer API: the method of that name taking as many arguments. */
    void js(String method, String arguments) throws JSONException {
        if (bridge == null) {
            // A page's WebView would hold the bridge; no container view is handed to it here.
            bridge = new app.printer.bridge.PrinterJsBridge(null);
        }
        JSONArray values = new JSONArray(arguments);
        for (java.lang.reflect.Method candidate : bridge.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != values.length()
                    || !candidate.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                continue;
            }
            Class<?>[] types = candidate.getParameterTypes();
            Object[] converted = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                converted[i] = jsValue(types[i], values.get(i));
            }
            try {
                Object value = candidate.invoke(bridge, converted);
                idle(0);
                System.out.println("< js " + method + " " + (candidate.getReturnType() == void.class ? "" : json(value)));
            } catch (ReflectiveOperationException e) {
                System.out.println("< js " + method + " threw " + (e.getCause() != null ? e.getCause() : e));
            }
            return;
        }
        System.out.println("? no js method " + method + " with " + values.length() + " arguments");
    }

    /** A JavaScript value as the WebView bridge converts it for a parameter of the type. */
    static Object jsValue(Class<?> type, Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return type.isPrimitive() ? jsValue(type, 0) : null;
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == float.class) {
            return ((Number) value).floatValue();
        } else if (type == int.class) {
            return ((Number) value).intValue();
        } else if (type == boolean.class) {
            return (Boolean) value;
        } else if (type == String.class) {
            return String.valueOf(value);
        } else if (type == double[].class) {
            JSONArray array = (JSONArray) value;
            double[] doubles = new double[array.length()];
            for (int i = 0; i < doubles.length; i++) {
                doubles[i] = array.getDouble(i);
            }
            return doubles;
        }
        return plain(value);
    }

    ShadowPackageManager packages() {
        return shadowOf(application.getPackageManager());
    }

    /** The app's update directory, where the Dart side downloads an update. */
    File updates() {
        return new app.plugins.ApkInstaller(controller.get()).getUpdateDirectory();
    }

    /** The Dart side's download of FILE into the update directory, and the system's reading of the copy. */
    void apk(File file) throws IOException {
        File copy = new File(updates(), file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageInfo info = archive(copy);
        if (info != null) {
            packages().setPackageArchiveInfo(copy.getPath(), info);
        }
    }

    /**
     * What the system reads from an APK file: the package that Robolectric's parser reads (it reads
     * no signatures), with the signers of its JAR signature; null when the file is unsigned or corrupt.
     */
    PackageInfo archive(File apk) {
        PackageInfo info = application.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        SigningInfo signers = signers(apk);
        if (info == null || signers == null) {
            return null;
        }
        info.signingInfo = signers;
        return info;
    }

    /** The certificates that sign every entry of an APK's JAR signature; null when an entry is unsigned or fails to verify. */
    static SigningInfo signers(File apk) {
        Set<Certificate> signers = null;
        // Only the JAR (v1) signature is read, so an APK signed with APK Signature Scheme v2 or
        // later alone comes out unsigned here, where Android verifies those schemes too.
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // An entry's signers are known, and its digest checked, once it has been read.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.getCodeSigners() == null) {
                    return null;
                }
                Set<Certificate> entrySigners = new LinkedHashSet<>();
                for (CodeSigner signer : entry.getCodeSigners()) {
                    entrySigners.add(signer.getSignerCertPath().getCertificates().get(0));
                }
                if (signers != null && !signers.equals(entrySigners)) {
                    return null;
                }
                signers = entrySigners;
            }
            if (signers == null) {
                return null;
            }
            List<Signature> signatures = new ArrayList<>();
            for (Certificate certificate : signers) {
                signatures.add(new Signature(certificate.getEncoded()));
            }
            SigningInfo info = new SigningInfo();
            shadowOf(info).setSignatures(signatures.toArray(new Signature[0]));
            return info;
        } catch (IOException | GeneralSecurityException | SecurityException e) {
            return null;
        }
    }

    /** The package installer reports the last committed session's status (PackageInstaller.STATUS_ name) to the app. */
    void installer(String status) {
        List<PackageInstaller.SessionInfo> sessions = application.getPackageManager().getPackageInstaller().getAllSessions();
        if (sessions.isEmpty()) {
            System.out.println("? no install session");
            return;
        }
        int session = sessions.get(sessions.size() - 1).getSessionId();
        try {
            int code = PackageInstaller.class.getField("STATUS_" + status).getInt(null);
            PackageInfo apk = code != PackageInstaller.STATUS_SUCCESS || ShadowInstallSession.committed == null ? null
                    : archive(ShadowInstallSession.committed);
            if (apk != null) {
                // The system has replaced the app with the committed package.
                PackageInfo installed = packages().getInternalMutablePackageInfo(application.getPackageName());
                // The installed record takes the committed package's version and signers without
                // comparing them, where Android rejects an update signed by other certificates or
                // with a lower version code.
                installed.versionName = apk.versionName;
                installed.setLongVersionCode(apk.getLongVersionCode());
                installed.signingInfo = apk.signingInfo;
            }
            Intent base = new Intent(application, com.cyvolio.pda.UpdateInstallReceiver.class)
                    .setAction(application.getPackageName() + ".UPDATE_INSTALL_STATUS");
            // The status goes to a broadcast PendingIntent matched by the session id as request
            // code, the action and the receiver; Android sends it to the IntentSender handed to
            // commit, whatever its request code. When nothing matches here, committed is null and
            // the send's NullPointerException is printed below.
            PendingIntent committed = PendingIntent.getBroadcast(application, session, base,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                    .putExtra(PackageInstaller.EXTRA_STATUS, code);
            if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            }
            committed.send(application, 0, result);
        } catch (ReflectiveOperationException | PendingIntent.CanceledException | NullPointerException e) {
            System.out.println("? " + e);
        }
    }

    void call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        final boolean[] answered = {false};
        messenger.call(PREFIX + channel, method, arguments, new Result() {
            @Override
            public void success(Object value) {
                answer("success " + json(value));
            }

            @Override
            public void error(String code, String message, Object details) {
                answer("error " + code + " " + message + " " + json(details));
            }

            @Override
            public void notImplemented() {
                answer("notImplemented");
            }

            void answer(String text) {
                answered[0] = true;
                System.out.println("< " + channel + " " + method + " " + text);
            }
        });
        // Waits for the answer while the app works; a call that the app parks (pair waits for the
        // bond) is answered later, when it comes.
        long quietSince = System.currentTimeMillis();
        // A Dart await has no time limit; here the transcript moves on after 30 seconds, or after
        // one second with no other non-daemon thread running and the main looper idle, and a later
        // answer is still printed when it comes.
        long end = quietSince + 30000L;
        while (!answered[0] && System.currentTimeMillis() < end) {
            idle(10);
            if (busy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                System.out.println("< " + channel + " " + method + " (no answer yet)");
                return;
            }
        }
        if (!answered[0]) {
            System.out.println("< " + channel + " " + method + " (no answer yet)");
        }
    }

    /** Whether a thread of the app other than this one is running. */
    static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && !thread.isDaemon() && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs the main looper for at least ms milliseconds, printing what the app sends meanwhile. */
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            if (ms > 0) {
                try {
                    Thread.sleep(Math.min(10, ms));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    void report() {
        ShadowApplication shadow = shadowOf(application);
        List<Intent> broadcasts = shadow.getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent intent = broadcasts.get(broadcastsSeen);
            // The Bluetooth stack's broadcasts (from the printer stand-ins) are not the app's.
            if (!ownBroadcasts.contains(intent) && !String.valueOf(intent.getAction()).startsWith("android.bluetooth.")) {
                System.out.println("<< broadcast " + intent.getAction() + " " + extras(intent.getExtras()));
            }
        }
        for (Intent started = shadow.getNextStartedActivity(); started != null; started = shadow.getNextStartedActivity()) {
            System.out.println("<< activity " + started.getAction() + " " + started.getDataString());
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            if (tts != ttsSeen) {
                // The system's TTS engine finishes starting and reports to the app.
                ttsSeen = tts;
                spokenSeen = 0;
                // Reported at once and always as SUCCESS, where a real engine reports later and
                // can fail.
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (; spokenSeen < spoken.size(); spokenSeen++) {
                System.out.println("<< tts speak " + spoken.get(spokenSeen));
            }
        }
    }

    static String name(String channel) {
        return channel.startsWith(PREFIX) ? channel.substring(PREFIX.length()) : channel;
    }

    static String extras(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        JSONObject object = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                object.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return object.toString();
    }

    static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.quote(String.valueOf(value)) : wrapped.toString();
    }

    /** A JSON text as the Dart codec hands it over: maps, lists, strings, ints, doubles, booleans. */
    static Object value(String text) throws JSONException {
        return plain(new JSONTokener(text).nextValue());
    }

    static Object plain(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new java.util.HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
