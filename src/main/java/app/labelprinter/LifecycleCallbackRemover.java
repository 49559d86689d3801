/*
 * Finds the current Application and its registered activity lifecycle callbacks through
 * reflection, then unregisters each callback whose class canonical name is o0.i. Any exception is
 * caught and dropped.
 */
package app.labelprinter;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Unregisters the activity lifecycle callbacks of class o0.i from the current application.
 */
public final class LifecycleCallbackRemover implements Runnable {
    @Override
    public final void run() {
        try {
            // currentApplication is invoked with a null receiver, as a static method.
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);

            Field field = Class.forName("android.app.Application").getDeclaredField("mActivityLifecycleCallbacks");
            field.setAccessible(true);

            // A copy is walked, since unregistering edits the list itself.
            for (Application.ActivityLifecycleCallbacks snake : new ArrayList<Application.ActivityLifecycleCallbacks>((ArrayList<Application.ActivityLifecycleCallbacks>) field.get(application))) {
                // Anonymous and local classes have a null canonical name and are skipped, as are
                // all other names.
                if (snake.getClass().getCanonicalName() == null
                        || !snake.getClass().getCanonicalName().equals("o0.i")) {
                    continue;
                }
                application.unregisterActivityLifecycleCallbacks(snake);
            }
        } catch (Exception e) {
            // A failure ends the loop, and callbacks already removed stay removed.
            e.getMessage();
        }
    }
}
