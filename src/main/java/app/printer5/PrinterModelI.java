package app.printer5;

import app.permissions.PluginUtils;

/**
 * Carries one int code fixed at construction and no other fields.
 */
public final class PrinterModelI extends PluginUtils {

    public final int code;

    public PrinterModelI(int code) {
        this.code = code;
    }

}
