/*
 * Extends BaseSession with a shared static instance slot and a density fixed at 8.0.
 */
package app.labelprinter;

public final class ModelL extends BaseSession{

        /**
         * Stays null until some caller assigns it.
         */
        public static ModelL sharedInstance = null;

        /**
         * Fixed density of 8.0.
         */
        @Override
        public final float getDensity() {
            return 8.0f;
        }

}
