/*
 * Final FixedRateSession subclass with one static shared instance slot, initially null.
 */
package app.labelprinter;

public final class ModelM extends FixedRateSession{

       public static ModelM sharedInstance = null;

}
