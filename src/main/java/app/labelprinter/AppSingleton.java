/*
 * Holds one lazily created AppSingleton; getInstance uses double-checked locking on the class, and
 * the volatile field lets other threads see the finished object.
 */
package app.labelprinter;

public final class AppSingleton
extends SessionHandler {
    public static volatile AppSingleton instance10;

    public static AppSingleton getInstance() {
        if (instance10 == null) {
            synchronized (AppSingleton.class) {
                if (instance10 == null) {
                    instance10 = new AppSingleton();
                }
            }
        }
        return instance10;
    }
}
