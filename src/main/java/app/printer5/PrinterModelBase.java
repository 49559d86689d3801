package app.printer5;

import app.permissions.PluginUtils;

/**
 * Abstract with no members, so it cannot be instantiated directly.
 */
public abstract class PrinterModelBase extends PluginUtils {
}
