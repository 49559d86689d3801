/*
 * Carries a mutable int code as a PluginUtils event for dispatch.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

public final class RibbonStatusEvent extends PluginUtils {

    /**
     * This field is mutable and stays 0 until something assigns it.
     */
    public int code;
}
