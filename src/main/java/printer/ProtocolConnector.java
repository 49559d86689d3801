/*
 * Opens an RFCOMM link to a remote address, runs a handshake over it that yields the inner
 * PrinterConnection, and then forwards every interface call to that inner connection. transport
 * and manager must be set before connect, and most forwarding methods assume connect succeeded.
 */
package printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import app.command.CommandResult;
import app.connection.BarcodeResult;
import app.labelprinter.ConnectionManager;
import app.labelprinter.model.StatusReport;
import model.ConnectParams;

/**
 * Connects the printers whose names the SDK sorts into types 2, 3 and 4: it opens the RFCOMM
 * transport and sets the printer up on it the same way as every other frame-protocol printer,
 * then serves every call through that printer.
 */
public final class ProtocolConnector implements PrinterConnection {
    public int attempts;
    public app.labelprinter.BluetoothPrinterConnection transport;
    public ConnectionManager manager;
    public PrinterConnection printer;

    public boolean connect(Application application, int type, String address) {
        // The device goes into a static field, so it applies to every BluetoothPrinterConnection;
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        app.labelprinter.BluetoothPrinterConnection.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (!transport.connect()) {
            return false;
        }
        BarcodeResult handshake = new BarcodeResult(2);
        handshake.manager = manager;
        printer = handshake.connectWith(transport);
        // A failed handshake closes the transport that is already open, so the socket is not left
        // open.
        if (printer == null) {
            transport.close();
        }
        return printer != null;
    }

    @Override
    public CommandResult readData(int code) {
        // Like most forwarders, this dereferences printer without a check and throws
        // NullPointerException before a successful connect; only close, getConnectionInfo and
        // isConnected handle null.
        return printer.readData(code);
    }

    @Override
    public CommandResult readPrinterStatus() {
        return printer.readPrinterStatus();
    }

    @Override
    public void print(CommandResult job) {
        printer.print(job);
    }

    @Override
    public void commitData(Bitmap page) {
        printer.commitData(page);
    }

    @Override
    public void close() {
        if (printer != null) {
            printer.close();
        }
    }

    @Override
    public float getScale() {
        return printer.getScale();
    }

    @Override
    public app.labelprinter.BluetoothPrinterConnection getConnectionInfo() {
        return printer == null ? null : printer.getConnectionInfo();
    }

    @Override
    public void disconnect(int reason) {
        // Every disconnect, whatever the reason, is a plain close of the inner printer.
        close();
    }

    @Override
    public boolean connect(app.labelprinter.BluetoothPrinterConnection link, ConnectParams params) {
        // This overload needs the inner printer from the address-based connect; it does not open a
        // transport itself.
        return printer.connect(link, params);
    }

    @Override
    public boolean isConnected() {
        return printer != null && printer.isConnected();
    }

    @Override
    public StatusReport getRfidLabels() {
        return printer.getRfidLabels();
    }

    @Override
    public boolean isReady() {
        return printer.isReady();
    }

    @Override
    public boolean isPrintInProgress() {
        return printer.isPrintInProgress();
    }

    @Override
    public CommandResult getStatus() {
        return printer.getStatus();
    }
}
