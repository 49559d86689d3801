/*
 * A single entry point: every SDK event arrives as some PluginUtils subtype.
 */
package app.protocol;

import app.permissions.PluginUtils;

/** Receives the printer SDK's events (status, errors, page requests). */
public interface CommandProtocol {
    void dispatch(PluginUtils event);
}
