/*
 * Final SessionHandler subclass with one static shared instance slot, initially null.
 */
package app.labelprinter;

public final class ClassicModel extends SessionHandler{
    public static ClassicModel sharedInstance = null;
}
