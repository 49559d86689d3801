/*
 * Each callback arrives on a Bluetooth callback thread and only packages its arguments into a task
 * handed to printer.post, so the real work runs wherever the printer runs its posted tasks. Events
 * with only a status go out as GattEventTask, those with a second int as DelayedGattTask, and the
 * MTU and notification callbacks as lambdas that call dispatch directly.
 */
package events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import bluetooth.BluetoothBlePrinter;
import bluetooth.DelayedGattTask;
import bluetooth.GattEventTask;

/**
 * Carries a BLE printer's GATT callbacks onto the printer's state machine thread: connection
 * changes (event 1), services discovered (2), descriptor written (3), MTU changed (4), RSSI (5),
 * characteristic written (0x101) and notified data (258).
 */
public final class GattCallbackBridge extends android.bluetooth.BluetoothGattCallback {
    public final BluetoothBlePrinter printer;

    public GattCallbackBridge(BluetoothBlePrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Kind 0 of DelayedGattTask carries newState in its value slot beside status.
        postDelayedTask(0, gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The first argument is GattEventTask's kind: 0 here, 1 for a descriptor write, 2 for a
        // characteristic write.
        post(0, gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
        post(1, gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        post(2, gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Kind 1 reuses DelayedGattTask's value slot for the RSSI reading.
        postDelayedTask(1, gatt, status, rssi);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        printer.post(() -> {
            // The check runs inside the posted task, so a callback from a GATT object that has
            // since been replaced is dropped instead of being applied to the new link.
            if (printer.isCurrentGatt(gatt)) {
                printer.dispatch(4, status, mtu);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The lambda captures the value array itself, with no copy made here, so dispatch sees
        // this exact array.
        printer.post(() -> {
            if (printer.isCurrentGatt(gatt)) {
                printer.dispatch(258, 0, value);
            }
        });
    }

    /**
     * Every field is set before post, so the task is complete by the time another thread can run
     * it.
     */
    void post(int kind, BluetoothGatt gatt, int status) {
        GattEventTask task = new GattEventTask(kind);
        task.owner = this;
        task.gatt = gatt;
        task.status = status;
        printer.post(task);
    }

    void postDelayedTask(int kind, BluetoothGatt gatt, int status, int value) {
        DelayedGattTask task = new DelayedGattTask(kind);
        task.owner = this;
        task.gatt = gatt;
        task.status = status;
        task.value = value;
        printer.post(task);
    }
}
