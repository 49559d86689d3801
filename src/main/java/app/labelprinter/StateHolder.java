/*
 * Holds one shared active flag, true from first creation; SessionHandler sets it and the polling
 * loops read it.
 */
package app.labelprinter;

/** Minimal state container */
public final class StateHolder {
    public static StateHolder instance;
    public volatile boolean active;

    public static StateHolder getInstance() {
        if (instance == null) {
            StateHolder holder = new StateHolder();
            holder.active = true;
            instance = holder;
        }
        return instance;
    }
}
