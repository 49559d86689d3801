// Stand-in for the Bluetooth stack's RFCOMM side (no radio here): a Robolectric shadow of
// BluetoothDevice whose service-record sockets lead to the printer stand-in at the device's address.
package printers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {
    @RealObject
    BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The UUID is ignored, and any device address gets a socket from PrinterStandIn; Android
        // instead uses the UUID in an SDP lookup for the RFCOMM channel.
        return PrinterStandIn.socketTo(device);
    }

    /** Pairing starts with a printer in reach: BONDING goes out, the rest comes from bond(). */
    @Implementation
    @Override
    protected boolean createBond() {
        if (PrinterStandIn.at(device.getAddress()) == null || device.getBondState() != BluetoothDevice.BOND_NONE) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> PrinterStandIn.bond(device.getAddress(), BluetoothDevice.BOND_BONDING));
        return true;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return PrinterStandIn.socketTo(device);
    }
}
