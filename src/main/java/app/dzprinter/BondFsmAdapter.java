/*
 * A pairing sub-machine for the printer. It receives the name request and the bond changes that
 * BondStateMachine forwards, and reports the outcome through the owner's connectionEvents as
 * 0x500000, with 1 for bonded and 0 for not. Returning 1 marks an event as handled; 0 leaves it to
 * other handlers.
 */
package app.dzprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import bluetooth.core.StateMachine;

/** The pairing state machine of a printer: it follows bond changes of the target device. */
public final class BondFsmAdapter extends StateMachine {
    public final BondStateMachine owner;

    public BondFsmAdapter(BondStateMachine owner) {
        super("DzBondFsm");
        this.owner = owner;
    }

    /**
     * A name request (65536) during the handshake checks that the printer is bonded, pairing it
     * when it is not; the answer goes to the main machine as 0x500000 with 1 (bonded) or 0.
     */
    @Override
    public int handleEvent(Object obj, int state, int value, int arg) {
        if (value == 65536) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(owner.printerAddress.macAddress);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                owner.connectionEvents.send(0x500000, 1, null);
            } else if (!device.createBond()) {
                owner.connectionEvents.send(0x500000, 0, null);
            }
            return 1;
        }
        // BOND_BONDING is ignored, so only a finished or a failed pairing gives an answer.
        if (value == 0x30000000 && (arg == BluetoothDevice.BOND_BONDED || arg == BluetoothDevice.BOND_NONE)) {
            owner.connectionEvents.send(0x500000, arg == BluetoothDevice.BOND_BONDED ? 1 : 0, null);
            return 1;
        }
        return 0;
    }
}
