/*
 * A Runnable that, when run, forwards value to Dart through either the Bluetooth plugin's event
 * sink or the activity's method channel, chosen by kind.
 */
package dispatch;

import app.plugins.BluetoothPrinterPlugin;
import com.cyvolio.pda.MainActivity;
import java.util.Map;

/**
 * Sends to Dart on the main thread: kind 4 a found Bluetooth device on label_print_events, kind 5
 * a scanned barcode as an onBarcodeScanned call on the scanner channel.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public DispatchTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        // Only 4 is tested; every other kind takes the default branch, which casts target to
        // MainActivity and throws ClassCastException if it is anything else.
        switch (kind) {
            case 4:
                BluetoothPrinterPlugin plugin = (BluetoothPrinterPlugin) target;
                // A null sink or channel means nothing is listening, and the value is dropped
                // without error.
                if (plugin.eventSink != null) {
                    plugin.eventSink.success((Map) value);
                }
                return;
            default:
                MainActivity activity = (MainActivity) target;
                if (activity.methodChannel != null) {
                    activity.methodChannel.invokeMethod("onBarcodeScanned", value, null);
                }
                return;
        }
    }
}
