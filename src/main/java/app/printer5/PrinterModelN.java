package app.printer5;

import app.permissions.PluginUtils;

public final class PrinterModelN extends PluginUtils {

    /**
     * This value is fixed at construction and cannot be reassigned afterwards.
     */
    public final int code;

    public PrinterModelN(int code) {
        this.code = code;
    }
}
