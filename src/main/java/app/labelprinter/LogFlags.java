/*
 * Holds a static log level constant, which is always zero.
 */
package app.labelprinter;

public abstract class LogFlags {
    public static final int LOG_LEVEL;

    static {
        LOG_LEVEL = 0;
        new ThreadLocal<>();
    }
}
