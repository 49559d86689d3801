/*
 * Ties a PackageReader byte parser to one printer. handleEvent feeds it received bytes, and each
 * parsed PrinterCommand goes to the owning BondStateMachine only while this printer is the owner's
 * active one.
 */
package bluetooth;

import bluetooth.core.Logger;

import app.dzprinter.BondStateMachine;
import app.dzprinter.PrinterStateListener;

import app.dzprinter.PrinterCommand;

public final class GattCallback extends PackageReader {

    public final BluetoothBlePrinter printer;

    public GattCallback(BluetoothBlePrinter printer) {
        super();
        this.printer = printer;
    }

    @Override
    public final void onCommand() {
        PrinterStateListener collector = (PrinterStateListener) printer;
        if (collector == collector.owner.activePrinter) {
            Logger logger = BondStateMachine.LOG;
        }
    }

    @Override
    public final void onPackage(PrinterCommand cmd) {
        PrinterStateListener collector = (PrinterStateListener) printer;
        BondStateMachine g = collector.owner;
        if (collector == g.activePrinter) {
            g.handlePackage(cmd);
        }
    }
}
