/*
 * Passes each PluginUtils event on to the manager of its ProtocolConnector; kind is stored, but
 * both branches of the switch forward the event the same way.
 */
package printer;

import app.protocol.CommandProtocol;
import app.permissions.PluginUtils;

public final class PrinterEventForwarder implements CommandProtocol {
    public final int kind;
    public final ProtocolConnector target;

    public PrinterEventForwarder(ProtocolConnector target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void dispatch(PluginUtils event) {
        switch (kind) {
            case 0:
                target.manager.dispatch(event);
                return;
            default:
                target.manager.dispatch(event);
                return;
        }
    }
}
