package app.printer4;

/**
 * Adds only the static slot instance4 to FixedRateSession.
 */
public final class PrinterTaskHolder extends FixedRateSession {
    public static PrinterTaskHolder instance4;

    public PrinterTaskHolder() {
    }
}
