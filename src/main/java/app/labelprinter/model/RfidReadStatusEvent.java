/*
 * Wraps an RFID read status code as a PluginUtils, the type that CommandProtocol.dispatch accepts.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

/**
 * Carries one int code fixed at construction and no other fields.
 */
public final class RfidReadStatusEvent extends PluginUtils {
    public final int code;

    public RfidReadStatusEvent(int code) {
        this.code = code;
    }
}
