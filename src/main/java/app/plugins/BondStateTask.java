/*
 * Runs once for each bond-state change. It reads the plugin's shared pendingResult and
 * pendingAddress, and clears both before answering, so a parked pair call is answered at most
 * once. previousState is stored but plays no part in the decision.
 */
package app.plugins;

import android.bluetooth.BluetoothDevice;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Answers the parked pair call when the bond state of its device settles: bonded answers true,
 * back to not bonded answers PAIRING_FAILED. Other devices and bonding in progress change nothing.
 */
public final class BondStateTask implements Runnable {
    public final BluetoothPrinterPlugin plugin;
    public final BluetoothDevice device;
    public final int state;
    public final int previousState;

    public BondStateTask(BluetoothPrinterPlugin plugin, BluetoothDevice device, int state, int previousState) {
        this.plugin = plugin;
        this.device = device;
        this.state = state;
        this.previousState = previousState;
    }

    @Override
    public void run() {
        Result result = plugin.pendingResult;
        // Nothing happens when no call is parked, when the device is null, or when its address
        // differs from pendingAddress; a null pendingAddress never equals the address either.
        if (result == null || device == null || !device.getAddress().equals(plugin.pendingAddress)) {
            return;
        }
        // Only the two settled states answer; bonding in progress leaves the call parked for a
        // later event.
        if (state == BluetoothDevice.BOND_BONDED) {
            // Cleared before answering, so a later event finds no result and returns early.
            plugin.pendingResult = null;
            plugin.pendingAddress = null;
            result.success(true);
        } else if (state == BluetoothDevice.BOND_NONE) {
            plugin.pendingResult = null;
            plugin.pendingAddress = null;
            result.error("PAIRING_FAILED", "Pairing failed", null);
        }
    }
}
