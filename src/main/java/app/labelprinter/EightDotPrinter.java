/*
 * Session type whose density is fixed at 8, with a static instance slot.
 */
package app.labelprinter;

public class EightDotPrinter extends BaseSession {
    public static EightDotPrinter instance;

    @Override
    public final float getDensity() {
        return 8f;
    }
}
