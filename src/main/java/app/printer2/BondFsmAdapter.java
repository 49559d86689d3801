package app.printer2;

import bluetooth.core.StateMachine;

/** The pairing state machine of a printer: it follows bond changes of the target device. */
public final class BondFsmAdapter extends StateMachine {
    public final BondStateMachine owner;

    public BondFsmAdapter(BondStateMachine owner) {
        super("DzBondFsm");
        this.owner = owner;
    }

    @Override
    public int handleEvent(Object obj, int state, int value, int arg) {
        // A bonded device connects; a bond that fails ends the attempt.
        if (value == 0x30000000 && arg == android.bluetooth.BluetoothDevice.BOND_BONDED) {
            owner.reconnect(false);
            return 1;
        }
        return 0;
    }
}
