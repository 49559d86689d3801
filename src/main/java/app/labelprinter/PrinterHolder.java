package app.labelprinter;

/**
 * Adds only the static slot instance to SpeedProfile.
 */
public final class PrinterHolder extends SpeedProfile {
    public static PrinterHolder instance;
}
