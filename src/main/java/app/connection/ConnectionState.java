package app.connection;

import android.app.Application;
import app.labelprinter.ConnectionManager;
import app.labelprinter.model.DisconnectEvent;
import app.protocol.CommandProtocol;
import java.util.concurrent.ExecutorService;
import printer.PrinterConnection;

/** The SDK's connection record: the connected printer, its name and the app's event listener. */
public final class ConnectionState {
    public boolean busy;
    public Application application;
    public CommandProtocol listener;
    public PrinterConnection printer;
    public String connectedName;
    public ConnectionManager manager;
    public long lastConnectMillis;
    public ReceiverHost channelHost;
    public ExecutorService executor;
    public boolean closed;

    public boolean hasPrinter() {
        return printer != null;
    }

    /**
     * The printer went away (link lost, adapter off): closes what is left of the link, forgets
     * the printer and tells the listener it is disconnected.
     */
    public static void reset(ConnectionState state) {
        synchronized (state) {
            try {
                if (state.printer != null) {
                    state.printer.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            state.printer = null;
            state.connectedName = "";
        }
        if (state.listener != null) {
            state.listener.dispatch(new DisconnectEvent());
        }
    }
}
