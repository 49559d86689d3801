package app.labelprinter;

import app.platform.views.ViewAdapter;
import app.labelprinter.model.ReadyEvent;

/**
 * Queued reset step: runs the init handshake, then transmits, clears the queue and notifies the
 * listener.
 */
public final class ResetTask
extends AbstractRunnableTask {
    public final BluetoothPrinter printer;

    public ResetTask(BluetoothPrinter bluetoothPrinter) {
        this.printer = bluetoothPrinter;
    }

    @Override
    public final void run() {
        if (this.printer.sendInit()) {
            if (this.printer.state.get() != 4) {
                try {
                    this.printer.logState(false);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // State 2, transmit and the queue clear happen under stateLock, the same lock tryRun
            // holds when it checks for state 2.
            synchronized (this.printer.stateLock) {
                this.printer.state.set(2);
                this.printer.transmit();
                StateHolder.getInstance().active = true;
                this.printer.getClass();
                this.printer.commandQueue.clear();
                ViewAdapter listener = this.printer.listener;
                if (listener != null) {
                    listener.dispatch(new ReadyEvent());
                }
            }
        } else {
            // When the handshake fails, the listener, if any, is notified without any state change.
            if (this.printer.listener != null) {
                this.printer.listener.dispatch(new ReadyEvent());
            }
        }
    }
}
