/*
 * Runnable that, when run, calls closeConnection on its plugin on whatever thread runs it.
 */
package tasks;

import app.plugins.K300PrintPlugin;

/** Closes the K300 link on the plugin's executor (when the activity is destroyed). */
public final class PrinterTask implements Runnable {
    public final int kind;
    public final K300PrintPlugin plugin;

    public PrinterTask(int kind, K300PrintPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.closeConnection();
    }
}
