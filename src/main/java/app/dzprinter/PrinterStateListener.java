/*
 * Relays connection changes from a BLE printer to its BondStateMachine owner. Connecting and
 * Disconnected are sent on the owner's connectionEvents with codes 9437184 and 8388608, together
 * with the address resolved from the device's MAC. Other states send nothing.
 */
package app.dzprinter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import bluetooth.BluetoothBlePrinter;
import bluetooth.BluetoothUtils;

public final class PrinterStateListener extends BluetoothBlePrinter{
    public final BondStateMachine owner;

    public PrinterStateListener(final BondStateMachine owner,final Context context){
        super(context);
        this.owner=owner;
    }

    @Override
    public final void onConnectionChanged(final BluetoothDevice device,final ConnectionState connectionState){
        // only the owner's current printer connection reports events
        if(this==owner.activePrinter)
            switch(connectionState){
                case Connecting:
                    // Listeners receive the address found by resolveAddress, not the raw
                    // BluetoothDevice.
                    owner.connectionEvents.send(9437184,0,owner.resolveAddress(null,BluetoothUtils.getDeviceAddress(device)));
                    break;
                case Disconnected:
                    owner.connectionEvents.send(8388608,0,owner.resolveAddress(null,BluetoothUtils.getDeviceAddress(device)));
                    break;
            }
    }
}
