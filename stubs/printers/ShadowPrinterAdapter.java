// Stand-in for the Bluetooth stack's discovery (no radio here): a Robolectric shadow of BluetoothAdapter
// whose startDiscovery broadcasts, as the stack does, DISCOVERY_STARTED, one FOUND per printer
// stand-in in reach and DISCOVERY_FINISHED.
package printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowPrinterAdapter extends ShadowBluetoothAdapter {
    @RealObject
    BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!adapter.isEnabled() || !super.startDiscovery()) {
            return false;
        }
        Context context = RuntimeEnvironment.getApplication();
        Handler stack = new Handler(Looper.getMainLooper());
        stack.post(() -> context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        for (PrinterStandIn printer : new ArrayList<>(PrinterStandIn.PRINTERS.values())) {
            BluetoothDevice device = adapter.getRemoteDevice(printer.address);
            // Sends only the device and name, without the EXTRA_CLASS that ACTION_FOUND always
            // carries on Android; all these posts run as soon as the main looper turns, not over a
            // discovery scan.
            stack.post(() -> context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, printer.name)));
        }
        stack.post(() -> {
            if (adapter.isDiscovering()) {
                super.cancelDiscovery();
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        });
        return true;
    }
}
