/*
 * Runs as a posted Runnable that sends one scan status string to Dart through the plugin's
 * eventSink.
 */
package app.plugins;

/** Tells Dart that Bluetooth discovery started (kind 0) or finished (any other kind). */
public final class ScanEventTask implements Runnable {
    public final BluetoothPrinterPlugin plugin;
    public final int kind;

    public ScanEventTask(BluetoothPrinterPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void run() {
        // When no listener is attached, the event is dropped silently.
        if (plugin.eventSink != null) {
            plugin.eventSink.success(kind == 0 ? "scanStarted" : "scanFinished");
        }
    }
}
