/*
 * Final HeadlessSession subclass with two static shared instance slots, both initially null.
 */
package app.labelprinter;

public final class ModelJ extends HeadlessSession{

        public static ModelJ sharedA = null;
        public static ModelJ sharedB = null;

}
