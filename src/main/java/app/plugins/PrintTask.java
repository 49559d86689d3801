/*
 * Runs one print call off the main thread, then posts its answer back through plugin.mainHandler,
 * because a Flutter Result is answered on the platform thread. Every path posts exactly one
 * success or error.
 */
package app.plugins;

import io.flutter.plugin.common.MethodCall;
import app.permissions.PluginUtils;
import app.resources.RfidPrinterBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * k300_print print calls on the plugin's executor: kinds 0 (printPriceChangeLabel) and 1
 * (printPriceLabel) print the product label from the call's map; kind 2 (printLabel) builds the
 * label from its "layout" map and "elements" list. Answers whether the label was sent;
 * invalid input answers INVALID_ARGUMENT, any other failure PRINT_ERROR.
 */
public final class PrintTask implements Runnable {
    public final K300PrintPlugin plugin;
    public final MethodCall call;
    public final Result result;
    public final int kind;

    public PrintTask(K300PrintPlugin plugin, MethodCall call, Result result, int kind) {
        this.plugin = plugin;
        this.call = call;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            boolean sent;
            // Any kind other than 2 takes the product-label path and passes the whole argument
            // map.
            if (kind == 2) {
                Map layout = call.argument("layout");
                List elements = new ArrayList();
                // A missing elements list throws NullPointerException here, and an element that is
                // not a Map throws ClassCastException; both are answered as PRINT_ERROR.
                for (Object element : (List) call.argument("elements")) {
                    elements.add(PluginUtils.parseLabelElement((Map) element));
                }
                sent = plugin.sendBytes(plugin.buildLabelCommands(RfidPrinterBase.parseLabelParams(layout), elements));
            } else {
                sent = plugin.printProductLabel((Map) call.arguments);
            }
            // sent is assigned exactly once on each path, so the lambda can capture it.
            plugin.mainHandler.post(() -> result.success(sent));
        } catch (IllegalArgumentException e) {
            plugin.mainHandler.post(() -> result.error("INVALID_ARGUMENT", e.getMessage(), null));
        } catch (Exception e) {
            // String.valueOf turns a null message into the string "null", so details is never
            // null.
            plugin.mainHandler.post(() -> result.error("PRINT_ERROR", "打印失敗", String.valueOf(e.getMessage())));
        }
    }
}
