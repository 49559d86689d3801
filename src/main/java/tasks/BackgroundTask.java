/*
 * Runs on a worker thread: asks the plugin to open a link to the address, then answers the Flutter
 * Result on the main thread through the plugin's handler.
 */
package tasks;

import app.plugins.K300PrintPlugin;
import io.flutter.plugin.common.MethodChannel.Result;

/** k300_print connect on the plugin's executor: opens the link and answers whether it is up. */
public final class BackgroundTask implements Runnable {
    public final K300PrintPlugin plugin;
    public final String address;
    public final Result result;
    public final int kind;

    public BackgroundTask(K300PrintPlugin plugin, String address, Result result, int kind) {
        this.plugin = plugin;
        this.address = address;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            boolean connected = plugin.openConnection(address);
            plugin.mainHandler.post(() -> result.success(connected));
        } catch (Exception e) {
            // Any exception becomes a CONNECTION_EXCEPTION error with its message as details, and
            // that message may be null.
            plugin.mainHandler.post(() -> result.error("CONNECTION_EXCEPTION", "未能啟動打印機連線", e.getMessage()));
        } finally {
            // Cleared in finally, on success or failure, so the next connect is not refused as
            // busy.
            plugin.connectInProgress.set(false);
        }
    }
}
