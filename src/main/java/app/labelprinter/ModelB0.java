/*
 * Final SettingsSession subclass with a static shared slot that reports density 11.81.
 */
package app.labelprinter;

public final class ModelB0 extends SettingsSession{
    public static ModelB0 sharedModel = null;

    @Override
    public final float getDensity() {
        return 11.81f;
    }
}
