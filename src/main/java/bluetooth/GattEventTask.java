/*
 * Passes a GATT result status to the printer as event 2 (kind 0), 3 (kind 1) or 0x101 (any other
 * kind). This happens only while the BluetoothGatt it carries is still the printer's current one.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;

import app.dzprinter.PrinterStateListener;

import events.GattCallbackBridge;

public final class GattEventTask implements Runnable {
    public final int kind;
    public GattCallbackBridge owner;
    public BluetoothGatt gatt;
    public int status;

    public GattEventTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GattCallbackBridge o = this.owner;
                BluetoothGatt g = this.gatt;
                PrinterStateListener p = (PrinterStateListener) o.printer;
                // Event 2 drives the service-discovery step; event 3 advances the descriptor queue
                // and event 0x101 the chunked write.
                if (p.isCurrentGatt(g)) {
                    p.dispatch(0x00000002, this.status, null);
                }
                break;
            case 1:
                o = this.owner;
                g = this.gatt;
                p = (PrinterStateListener) o.printer;
                if (p.isCurrentGatt(g)) {
                    p.dispatch(0x00000003, this.status, null);
                }
                break;
            default:
                o = this.owner;
                g = this.gatt;
                p = (PrinterStateListener) o.printer;
                if (p.isCurrentGatt(g)) {
                    p.dispatch(0x00000101, this.status, null);
                }
                break;
        }
    }
}
