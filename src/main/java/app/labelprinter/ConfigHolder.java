/*
 * Declares ConfigHolder, an EightDotPrinter subtype with a static instance field that is left
 * unset here.
 */
package app.labelprinter;

public final class ConfigHolder
extends EightDotPrinter {
    public static ConfigHolder instance12;
}
