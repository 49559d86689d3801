/*
 * Pairs an error code with a subCode as a PluginUtils event; both fields stay writable after
 * construction.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

public final class PrintErrorEvent extends PluginUtils {

    public int code;
    public int subCode;

    public PrintErrorEvent(int code, int subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    /**
     * Both code and subCode stay 0 when this constructor is used.
     */
    public PrintErrorEvent() {
    }
}
