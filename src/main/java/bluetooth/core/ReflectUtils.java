/*
 * Reflection helpers that log failures and return null instead of throwing. findMethod walks a
 * class and then its superclasses for a declared method with a given name and parameter types, and
 * makes it accessible. invokeMethod calls a method and turns the three checked reflection
 * exceptions into a logged null.
 */
package bluetooth.core;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectUtils {
    public static final Logger LOG = Logger.of("DzClass");

    /**
     * A null return may mean either a failure or a method that returned null or void.
     */
    public static Object invokeMethod(Method method, Context context, Object... objArr) {
        try {
            return method.invoke(context, objArr);
        } catch (IllegalArgumentException e) {
            LOG.error("DzClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s", method.getName(), context, e.toString());
            return null;
        } catch (IllegalAccessException e2) {
            LOG.error("DzClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s", method.getName(), context, e2.toString());
            return null;
        } catch (InvocationTargetException e3) {
            LOG.error("DzClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s", method.getName(), context, e3.toString());
            return null;
        }
    }

    public static Method findMethod(Class cls, String str, Class... clsArr) {
        // Stops after Object, whose superclass is null, so a method declared nowhere gives null.
        for (; cls != null; cls = cls.getSuperclass()) {
            try {
                // getDeclaredMethod finds private methods too; a null clsArr means no parameters.
                Method declaredMethod = cls.getDeclaredMethod(str, clsArr);
                if (declaredMethod != null) {
                    // Needed so that non-public methods such as ActivityThread.currentApplication
                    // can be invoked.
                    declaredMethod.setAccessible(true);
                    return declaredMethod;
                }
            } catch (Exception ignored) {
                // not declared here; try the superclass
            }
        }
        return null;
    }
}
