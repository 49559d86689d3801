/*
 * Wraps an electricity change code as a PluginUtils, the type that CommandProtocol.dispatch
 * accepts.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

/**
 * Carries one int code fixed at construction and no other fields.
 */
public final class ElectricityChangeEvent extends PluginUtils {

    public final int code;

    public ElectricityChangeEvent(int code) {
        this.code = code;
    }

}
