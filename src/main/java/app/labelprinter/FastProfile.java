package app.labelprinter;

/**
 * Settings session with a fixed density of 8.
 */
public final class FastProfile extends SettingsSession {

    public static FastProfile instance;

    @Override
    public final float getDensity() {
        // Fixed, whatever state or settings the session holds.
        return 8f;
    }
}
