/*
 * Holds process-wide Android state: a lazily found Application, one lock object, a default text
 * encoding that ByteStrings.readCString falls back to, and a one-time registration of screen and
 * activity lifecycle listeners. getApplication fills the static application field through
 * ActivityThread.currentApplication when nothing has set it yet. hasBluetoothLe and
 * registerReceivers both reach the Application through getApplication.
 */
package bluetooth.core;

import android.app.Application;
import android.content.IntentFilter;

import app.labelprint.PlatformHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

public abstract class CoreApplication extends Application {
    public static final Logger log = Logger.of("DzApplication");
    public static final PlatformHandler cache;
    public static final PlatformHandler lock;
    public static Application application;
    public static final Visibility visibility;
    public static boolean registered;
    public static final TextEncoding defaultCharset;

    static {
        PlatformHandler platformHandler = new PlatformHandler(6);
        platformHandler.target = new ArrayList<>();
        // cache and lock are the same PlatformHandler instance, so code that synchronizes on
        // either one shares a single monitor.
        cache = platformHandler;
        lock = cache;
        application = null;
        visibility = Visibility.Visible;
        new X500Principal("CN=Android Debug,O=Android,C=US");
        registered = false;
        defaultCharset = TextEncoding.SIMPLIFIED_CHINESE;
    }

    public static Application getApplication() {
        Logger logger = log;
        // Once a non-null Application is stored, later calls skip the reflection. A failed lookup
        // leaves the field null, so the next call tries again.
        if (application == null) {
            try {
                Method method = ReflectUtils.findMethod(Class.forName("android.app.ActivityThread"), "currentApplication", (Class[]) null);
                if (method == null) {
                    logger.warn("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    // currentApplication is static, so the receiver argument is null.
                    application = (Application) method.invoke(null, (Object[]) null);
                }
            } catch (ClassNotFoundException e) {
                logger.warn("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable throwable) {
                logger.error("DzApplication.getApplication() failed for %s", throwable.toString());
            }
        }
        return application;
    }

    public static boolean hasBluetoothLe() {
        return getApplication().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public static void registerReceivers() {
        // The check and the flag update happen under one lock, so only one caller gets past this
        // block. The receiver registration itself runs outside the lock.
        synchronized (lock) {
            if (registered) {
                return;
            }
            // With no Application yet, registered stays false, so a later call can still register.
            if (getApplication() == null) {
                return;
            }
            registered = true;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        getApplication().registerReceiver(new ScreenStateReceiver(), intentFilter);
        getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks());
    }
}
