/*
 * Supplies the protocol objects for one printer model. createHandler parses version as a number;
 * when it is at most 33.05 and the Bluetooth connection's protocolVersion is 775, it returns one
 * lazily created shared ResponsePollProtocol, and otherwise it returns the SpeedProfile instance.
 * createStatusReader and createPrinter build new objects on each call.
 */
package app.labelprinter;

import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;
import printer.BluetoothPrinterConnection;

// Picks the protocol handler from the firmware version and the connection's protocol version
public final class VersionedFactory extends AbstractResponse {

    public String version = "0.0";

    public VersionedFactory(int modelId) {
        super();
        this.model = modelId;
    }

    @Override
    public final PipeStep createHandler() {
        double serialValue;
        try {
            serialValue = Double.parseDouble(version);
        } catch (Exception e) {
            // An unparsable version becomes 0.0 and passes the version test, while "33.1" parses
            // above 33.05 and yields SpeedProfile.
            serialValue = 0.0;
        }
        if (serialValue <= 33.05 && BluetoothPrinterConnection.protocolVersion == 775) {
            // Lazily created shared instance
            if (ResponsePollProtocol.activeInstance == null) {
                synchronized (ResponsePollProtocol.class) {
                    if (ResponsePollProtocol.activeInstance == null) {
                        ResponsePollProtocol.activeInstance = new ResponsePollProtocol();
                    }
                }
            }
            return ResponsePollProtocol.activeInstance;
        } else {
            return SpeedProfile.getInstance();
        }
    }

    @Override
    public final PipeOutput createStatusReader() {
        return new ModeCommand(0);
    }

    @Override
    public final PipeHandler createPrinter() {
        return new SerialCommand(this.model, 1);
    }
}
