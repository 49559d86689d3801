/*
 * Final BasePrinterSession subclass with a shared slot that reports a fixed density of 8.0.
 */
package app.labelprinter;

public final class ModelSizeE extends BasePrinterSession{
    public static ModelSizeE sharedInstance = null;

    @Override
    public final float getDensity() {
        return 8.0f;
    }

}
