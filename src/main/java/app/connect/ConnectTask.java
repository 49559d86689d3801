/*
 * Runs one blocking LabelPrinter.connectDevice call off the caller's thread and posts the answer
 * through the plugin's mainHandler, so the Flutter result is answered on that handler's thread
 * exactly once.
 */
package app.connect;

import app.plugins.BluetoothPrinterPlugin;
import app.labelprinter.LabelPrinter;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * label_print connect, run on its own thread: connects the SDK to the printer at the address and
 * answers on the main thread, true when it is connected, false when not.
 */
public final class ConnectTask implements Runnable {
    public final BluetoothPrinterPlugin plugin;
    public final String address;
    public final Result result;
    public final int kind;

    public ConnectTask(BluetoothPrinterPlugin plugin, String address, Result result, int kind) {
        this.plugin = plugin;
        this.address = address;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // A return of 0 means connected; any other code answers false rather than an error.
            boolean connected = LabelPrinter.connectDevice(address) == 0;
            plugin.mainHandler.post(() -> result.success(connected));
        } catch (Exception e) {
            // An exception answers CONNECT_ERROR, with its message as the details.
            plugin.mainHandler.post(() -> result.error("CONNECT_ERROR", "連接打印機失敗", e.getMessage()));
        }
    }
}
