/*
 * A BaseSession whose getDensity always returns 8.0, with a static instance slot left null here.
 */
package app.labelprinter;

public final class FastProfile2
extends BaseSession {
    public static FastProfile2 instance = null;

    @Override
    public final float getDensity() {
        return 8.0f;
    }
}
