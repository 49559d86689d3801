/*
 * Wraps a ribbon RFID read status code as a PluginUtils event, the type that
 * CommandProtocol.dispatch accepts.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

public final class RibbonRfidReadStatusEvent extends PluginUtils {

    /**
     * This value is fixed at construction and cannot be reassigned afterwards.
     */
    public final int code;

    public RibbonRfidReadStatusEvent(int code) {
        this.code = code;
    }
}
