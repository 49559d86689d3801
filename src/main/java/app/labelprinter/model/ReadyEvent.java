/*
 * Adds no members to PluginUtils; only its own type distinguishes it.
 */
package app.labelprinter.model;

import app.permissions.PluginUtils;

public final class ReadyEvent extends PluginUtils {
}
