/*
 * Final BaseSession variant that adds only a fixed density and a shared static instance field.
 */
package app.labelprinter;

/**
 * Reports density 8.0, where ReadSession reports 11.81.
 */
public final class FixedRateSessionAlt extends BaseSession {

    public static FixedRateSessionAlt instance;

    @Override
    public final float getDensity() {
        return 8.0f;
    }
}
