/*
 * Carries one GATT result and, when run, passes it to the printer as a state-machine event. It
 * does so only while the BluetoothGatt it carries is still the printer's current one, so results
 * from a closed connection are dropped.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;

import app.dzprinter.PrinterStateListener;

import events.GattCallbackBridge;

public final class DelayedGattTask implements Runnable {
    public final int kind;
    public GattCallbackBridge owner;
    public BluetoothGatt gatt;
    public int status;
    public int value;

    public DelayedGattTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 sends event 1 with value. A failed status, or a successful one with value 0,
            // closes the connection.
            case 0:
                GattCallbackBridge o = this.owner;
                BluetoothGatt g = this.gatt;
                PrinterStateListener p = (PrinterStateListener) o.printer;
                if (p.isCurrentGatt(g)) {
                    if (this.status == BluetoothGatt.GATT_SUCCESS) {
                        int s = this.value;
                        p.dispatch(0x00000001, s, null);
                        if (s != 0) break;
                    }
                    p.disconnectGatt();
                }
                break;
            // Other kinds send event 5 with status and value boxed as an Integer, the form the
            // RSSI handler requires.
            default:
                o = this.owner;
                g = this.gatt;
                p = (PrinterStateListener) o.printer;
                if (p.isCurrentGatt(g)) {
                    Integer ii = this.value;
                    p.dispatch(0x00000005, this.status, ii);
                }
                break;
        }
    }
}
