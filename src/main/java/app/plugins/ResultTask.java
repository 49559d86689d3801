/*
 * Runs calls that take no arguments on the plugin's executor and posts exactly one answer to
 * mainHandler.
 */
package app.plugins;

import java.util.Collections;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * k300_print jobs without arguments, on the plugin's executor: kind 0 prints a fixed test label
 * through the product-label renderer, kind 1 disconnects. Answers on the main thread.
 */
public final class ResultTask implements Runnable {
    public final K300PrintPlugin plugin;
    public final Result result;
    public final int kind;

    public ResultTask(K300PrintPlugin plugin, Result result, int kind) {
        this.plugin = plugin;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Disconnect answers true once closeConnection has returned.
        if (kind == 1) {
            plugin.closeConnection();
            plugin.mainHandler.post(() -> result.success(true));
            return;
        }
        try {
            // Any kind other than 1 prints, with a map whose only field is productName.
            boolean sent = plugin.printProductLabel(Collections.singletonMap("productName", "DEBUG"));
            plugin.mainHandler.post(() -> result.success(sent));
        } catch (Exception e) {
            // Unlike PrintTask, details carries the raw message, which may be null.
            plugin.mainHandler.post(() -> result.error("PRINT_ERROR", "打印失敗", e.getMessage()));
        }
    }
}
