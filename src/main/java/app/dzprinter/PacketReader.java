/*
 * Wraps a printer's input stream as a SocketReader, builds a DevicePackageReader over itself and
 * starts reading at once, keeping a reference to its BondStateMachine owner.
 */
package app.dzprinter;

import bluetooth.DevicePackageReader;
import bluetooth.SocketReader;
import java.io.InputStream;

/** Reads a classic SPP printer's replies into packets for its owner. */
public final class PacketReader extends SocketReader {
    public final DevicePackageReader packageReader;
    public final BondStateMachine owner;

    public PacketReader(BondStateMachine owner, InputStream input) {
        super(input);
        this.owner = owner;
        this.packageReader = new DevicePackageReader(this);
        // Called last, after owner and packageReader are assigned, so anything it starts sees both
        // fields set.
        startReading();
    }
}
