/*
 * Non-final FixedRateSession subclass with one static shared instance slot, initially null.
 */
package app.labelprinter;

public class ModelP extends FixedRateSession{

    public static ModelP sharedInstance = null;

}
