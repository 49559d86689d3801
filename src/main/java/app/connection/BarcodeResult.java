/*
 * Holds the connection state and the connection manager that a job of a given kind works with.
 * connectWith builds a frame-protocol printer on a link that is already open, sends its error
 * callbacks to manager, and returns the printer only when connect succeeds. manager must be set
 * first, or the printer gets a null error listener.
 */
package app.connection;

import app.labelprinter.ConnectionManager;
import app.labelprinter.DeviceFactory;
import model.ConnectParams;
import printer.BluetoothPrinterConnection;
import printer.PrinterConnection;

/**
 * Kind 0 watches a connection for the SDK's Bluetooth receiver; kind 2 turns an open RFCOMM link
 * into a connected printer.
 */
public final class BarcodeResult {
    public final int kind;
    public ConnectionState connectionState;
    public ConnectionManager manager;

    public BarcodeResult(int kind) {
        this.kind = kind;
    }

    public BarcodeResult(int kind, ConnectionState connectionState) {
        this.kind = kind;
        this.connectionState = connectionState;
    }

    /**
     * Sets up the frame-protocol printer on the link (203 dpi session family, status events to
     * the manager) and starts its status poller. Null when the printer cannot be connected.
     */
    public PrinterConnection connectWith(app.labelprinter.BluetoothPrinterConnection link) {
        BluetoothPrinterConnection printer = new BluetoothPrinterConnection();
        printer.protocolFactory = new DeviceFactory(2, 0);
        printer.errorListener = manager;
        printer.statusCodes = new int[2];
        // A new ConnectParams is used on each call; when the connect fails, the new printer is
        // dropped and null comes back.
        return printer.connect(link, new ConnectParams()) ? printer : null;
    }
}
