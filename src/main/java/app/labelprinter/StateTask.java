/*
 * BasePrinterSession that drives a command send through its shared state value under lock. tryRun
 * and run each call RfidPrinterBase.sendCommand only for certain state values. Both then mark
 * StateHolder active, and run also sends a ReadyEvent to the listener.
 */
package app.labelprinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import app.platform.views.ViewAdapter;
import app.labelprinter.model.ReadyEvent;
import app.resources.RfidPrinterBase;

public final class StateTask extends BasePrinterSession {

    public static StateTask sharedInstance = null;

    @Override
    public final void onStatus(int type) {

    }

    /**
     * States 2 and 6 send the command and return at once. Any other state calls transmit and moves
     * to 3. Both paths return true.
     */
    @Override
    public final boolean tryRun(OutputStream output, InputStream input) {
        synchronized (this.lock) {
            if (this.state.get() == 2 || this.state.get() == 6) {
                RfidPrinterBase.sendCommand(output, input);
                return true;
            }
        }
        // A separate locked block, so the state can change between the two checks.
        synchronized (this.lock) {
            this.state.get();
            this.transmit();
            this.state.set(3);
        }
        StateHolder.getInstance().active = true;
        return true;
    }

    /**
     * Two paths. From state 4 it sets 2 and sends; otherwise it sends only from state 1, and in
     * every case it ends at 6.
     */
    @Override
    public final void run(OutputStream output, InputStream input) {
        this.state.get();
        if (this.state.get() == 4) {
            synchronized (this.lock) {
                try {
                    this.state.set(2);
                    RfidPrinterBase.sendCommand(output, input);
                } catch (Exception ex) {
                }
            }
            StateHolder.getInstance().active = true;
            // listener is used without a null check, so runWith must have supplied one.
            this.listener.dispatch(new ReadyEvent());
            return;
        }
        synchronized (this.lock) {
            if (this.state.get() == 1) {
                try {
                    this.state.set(2);
                    RfidPrinterBase.sendCommand(output, input);
                } catch (Exception ex) {
                }
            }
            // Reached whether or not the send ran, e.g. state 3 goes straight to 6.
            this.state.set(6);
        }
        StateHolder.getInstance().active = true;
        this.listener.dispatch(new ReadyEvent());
        this.state.get();
    }

    @Override
    public final void runWith(ViewAdapter listener, InputStream input, OutputStream output) {
        super.runWith(listener, input, output);
    }

    @Override
    public final HashSet ignoredErrorCodes() {
        // A new empty set on each call, so no error codes are ignored.
        return new HashSet<>();
    }

    @Override
    public final float getDensity() {
        return 11.81f;
    }

}
