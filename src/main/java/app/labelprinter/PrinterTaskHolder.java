package app.labelprinter;

/**
 * Adds only the static slot instance to FixedRateSession.
 */
public final class PrinterTaskHolder extends FixedRateSession {
    public static PrinterTaskHolder instance;

    public PrinterTaskHolder() {
    }
}
