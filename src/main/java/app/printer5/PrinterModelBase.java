package app.printer5;

import app.permissions.PluginUtils;

/**
 * A job's progress: index copies printed of quantity.
 */
public class PrinterModelBase extends PluginUtils {
    public final int index;
    public final int quantity;

    public PrinterModelBase(int index, int quantity) {
        this.index = index;
        this.quantity = quantity;
    }
}
