/*
 * BaseSession variant whose density is always 8.0.
 */
package app.labelprinter;

public class FixedRateSession extends BaseSession {
    public static FixedRateSession instance;

    @Override
    public final float getDensity() {
        return 8.0f;
    }
}
