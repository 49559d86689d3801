/*
 * Reports job progress as a PluginUtils event; unlike the other event classes it is not final, so
 * it can be subclassed.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

/**
 * A job's progress: index copies printed of quantity.
 */
public class PrintProgressEvent extends PluginUtils {
    public final int index;
    public final int quantity;

    public PrintProgressEvent(int index, int quantity) {
        this.index = index;
        this.quantity = quantity;
    }
}
