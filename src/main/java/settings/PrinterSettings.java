/*
 * A Runnable holding a printer, its GATT object and its device; running it tears the GATT down and
 * then runs a ViewRunnable of kind 4 for itself.
 */
package settings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import app.ui.ViewRunnable;
import bluetooth.BluetoothBlePrinter;

/** Closes a BLE printer's GATT link on the main thread, then reports the printer disconnected. */
public final class PrinterSettings implements Runnable {
    public final BluetoothBlePrinter printer;
    public final BluetoothGatt gatt;
    public final BluetoothDevice device;
    public final int kind;

    public PrinterSettings(BluetoothBlePrinter printer, BluetoothGatt gatt, BluetoothDevice device, int kind) {
        this.printer = printer;
        this.gatt = gatt;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Disconnect comes before close, because close releases the GATT object and nothing can be
        // called on it afterwards.
        gatt.disconnect();
        gatt.close();
        // run() is called directly, so this step happens on the same thread, after close.
        new ViewRunnable(4, this).run();
    }
}
