/*
 * Holds the constant ZERO and creates a "DzCommon" logger when the class loads.
 */
package bluetooth.core;

public abstract class Defaults {
    public static final int ZERO;

    static {
        ZERO = 0;
        Logger.of("DzCommon");
    }
}
