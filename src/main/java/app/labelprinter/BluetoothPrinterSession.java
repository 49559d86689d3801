/*
 * Keeps one printer link's state in public fields. disconnect only closes the transport's socket
 * and leaves address, connector and transport assigned.
 */
package app.labelprinter;

import java.io.IOException;
import printer.PrinterEventForwarder;

/**
 * A text-command printer's link, watched by the SDK's receiver: address is the bound device,
 * connector hears the disconnect.
 */
public final class BluetoothPrinterSession {
    public String address = "";
    public PrinterEventForwarder connector;
    public BluetoothConnection transport;

    /** Closes the link's socket, if any. */
    public void disconnect() {
        if (transport != null && transport.socket != null) {
            try {
                transport.socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
