/*
 * Final PrinterSession subclass with a shared slot that ignores status callbacks and reports a
 * fixed density of 8.0.
 */
package app.labelprinter;

public final class ModelK extends PrinterSession{

        public static ModelK sharedInstance = null;

        @Override
        public final void onStatus(int type) {}

        @Override
        public final float getDensity() {
            return 8.0f;
        }

}
