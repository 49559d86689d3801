/*
 * Lazily creates one shared SpeedProfile with double-checked locking on the class; SessionFactory
 * uses it for models 2 and up, and its density is 8.0.
 */
package app.labelprinter;

public class SpeedProfile
extends BaseSession {
    public static volatile SpeedProfile instance;

    public static SpeedProfile getInstance() {
        if (instance == null) {
            synchronized (SpeedProfile.class) {
                if (instance == null) {
                    instance = new SpeedProfile();
                }
            }
        }
        return instance;
    }

    @Override
    public final float getDensity() {
        return 8.0f;
    }
}
