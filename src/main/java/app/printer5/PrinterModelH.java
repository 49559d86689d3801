package app.printer5;

import app.permissions.PluginUtils;

/**
 * Carries one int code fixed at construction and no other fields.
 */
public final class PrinterModelH extends PluginUtils {
    public final int code;

    public PrinterModelH(int code) {
        this.code = code;
    }
}
