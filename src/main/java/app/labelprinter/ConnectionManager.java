/*
 * Keeps one process-wide manager around a shared ConnectionState, registers a Bluetooth broadcast
 * receiver against the application, and routes messages to the state's listener. getOrCreate
 * builds the instance and its state together. register fills in the application and the channel
 * host on that state. close and dispatch both call state.listener without a null check, so the
 * listener must be assigned before either runs.
 */
package app.labelprinter;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Handler;

import app.bluetooth.MultiBroadcastReceiver;
import app.connection.BarcodeResult;
import app.connection.ConnectionState;
import app.connection.ReceiverHost;
import app.permissions.PluginUtils;
import app.labelprinter.model.DisconnectEvent;
import app.protocol.CommandProtocol;

public final class ConnectionManager implements CommandProtocol {

    public static volatile ConnectionManager sharedInstance = null;
    public ConnectionState state;

    /**
     * Double-checked locking: once the volatile field is set, callers skip the lock. The inner
     * check stops two threads that both saw null from each building a manager.
     */
    public static ConnectionManager getOrCreate() {
        if (sharedInstance == null) {
            synchronized (ConnectionManager.class) {
                if (sharedInstance == null) {
                    final ConnectionManager instance = new ConnectionManager();
                    final ConnectionState s = new ConnectionState();
                    s.connectedName = "";
                    // the state keeps its own manager that shares the same state
                    final ConnectionManager owner = new ConnectionManager();
                    // The state's back-reference points at this second manager, not at the
                    // returned instance, though both hold the same state object.
                    owner.state = s;
                    s.manager = owner;
                    s.lastConnectMillis = 0L;
                    s.busy = false;
                    instance.state = s;
                    // Assigned last, so a thread that reads a non-null sharedInstance sees a
                    // manager whose state is already filled in.
                    sharedInstance = instance;
                }
            }
        }
        return sharedInstance;
    }

    public void register(Application context) {
        ConnectionState state = this.state;
        state.application = context;
        ReceiverHost protocolHost = new ReceiverHost();
        // The receiver and the ReceiverHost are linked here; the host gets the application next
        // and becomes the state's channelHost below.
        final MultiBroadcastReceiver myReceiver = new MultiBroadcastReceiver(0, protocolHost);
        protocolHost.application = context;
        new Handler(context.getMainLooper());
        // The filter covers four Bluetooth actions: discovery started, ACL disconnected, adapter
        // state changed and device found.
        IntentFilter iff = new IntentFilter();
        iff.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        iff.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        iff.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        iff.addAction("android.bluetooth.device.action.FOUND");

        context.registerReceiver(myReceiver, iff);
        state.channelHost = protocolHost;
        protocolHost.barcodeResult = new BarcodeResult(0, state);
    }

    public void close() {
        // Locks on the state object, so concurrent close calls run one after another.
        synchronized (this.state) {
            final ConnectionState state = this.state;
            try {
                if (state.hasPrinter()) {
                    state.printer.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            state.printer = null;
            state.connectedName = "";
            // Goes straight to the listener, unlike dispatch, which turns a DisconnectEvent into a
            // state reset.
            state.listener.dispatch(new DisconnectEvent());
        }
    }

    public void dispatch(PluginUtils msg) {
        // DisconnectEvent resets the shared state instead of reaching the listener. Every other
        // message goes to the listener.
        if (msg instanceof DisconnectEvent) {
            ConnectionState.reset(this.state);
        } else {
            this.state.listener.dispatch(msg);
        }
    }
}
