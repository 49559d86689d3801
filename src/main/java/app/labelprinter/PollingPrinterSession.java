/*
 * Printer session driven by the shared AtomicInteger state, read under lock. tryRun resends a
 * command in states 2 and 6. Otherwise it transmits, after a handshake and a 10 ms pause when the
 * state is 1, and ends in state 3. run sends from state 4 and leaves state 2, or transmits from
 * state 1 and ends in state 6. Unless error 1280 stops it, run then sets the active flag and
 * dispatches a ReadyEvent.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.labelprinter.model.ReadyEvent;
import app.protocol.ProtocolException;
import app.resources.RfidPrinterBase;

import java.io.InputStream;
import java.io.OutputStream;

public final class PollingPrinterSession extends BasePrinterSession {
    public static volatile PollingPrinterSession instance;
    /**
     * When set, run handshakes from state 1 before transmitting. tryRun handshakes from state 1
     * regardless of this flag.
     */
    public boolean pending;

    @Override
    public final boolean tryRun(OutputStream output, InputStream input) {
        synchronized (lock) {
            // In states 2 and 6 the command is resent and any exception is dropped. true then
            // returns at once, without changing state or the active flag.
            int exclude = this.state.get();
            switch (exclude) {
                case 2:
                case 6:
                    try {
                        RfidPrinterBase.sendCommand(output, input);
                    } catch (Exception e) {}
                    return true;
                default:
                    break;
            }
        }
        // The lock is released between the two blocks, so this state can differ from the one read
        // above.
        synchronized (lock) {
            int nstate = this.state.get();
            switch (nstate) {
                case 1:
                    // Handshake first, then give the printer a short pause
                    DeviceUtils.handshake(output, input);
                    try {
                        lock.wait(10L);
                        this.state.set(3);
                    } catch (Exception e) {
                    }
                default:
                    break;
            }
            transmit();
            this.state.set(3);
        }
        StateHolder.getInstance().active = true;
        return true;
    }

    @Override
    public final void run(OutputStream output, InputStream input) {
        state.get();
        // From state 4 the command is sent with state set to 2. That state stays after the ready
        // event, since nothing later changes it.
        if (state.get() == 4) {
            synchronized (this.lock) {
                try {
                    state.set(2);
                    RfidPrinterBase.sendCommand(output, input);
                } catch (Exception e) {}
            }
            StateHolder.getInstance().active = true;
            ReadyEvent ready = new ReadyEvent();
            this.listener.dispatch(ready);
            return;
        }
        synchronized (this.lock) {
            if (state.get() == 1) {
                // Without pending, state 1 goes straight to transmit.
                if (pending) {
                    try {
                        DeviceUtils.handshake(output, input);
                    } catch (Exception e) {
                        // Only error code 1280 stops run without a ready message. Other handshake
                        // failures fall through to transmit.
                        if (e instanceof ProtocolException && ((ProtocolException) e).code == 1280) {
                            ProtocolException ex1 = (ProtocolException) e;
                            reportError(ex1);
                            return;
                        }
                    }
                    try {
                        this.lock.wait(10L);
                    } catch (Exception e) {
                    }
                }
                try {
                    state.set(2);
                    // A 1280 failure here happens while state is 2, so reportError passes it on
                    // unless that code is ignored or no listener is set. Other exceptions are
                    // dropped, and a false result, already reported as 5632, still moves on to
                    // state 6.
                    transmit();
                    state.set(6);
                } catch (Exception e) {
                    if (e instanceof ProtocolException) {
                        ProtocolException ex = (ProtocolException) e;
                        if (ex.code == 1280) {
                            reportError(ex);
                            return;
                        }
                    }
                }
            }
            // States other than 1 skip the send but still end as 6 and get a ready event.
            state.set(6);
        }
        StateHolder.getInstance().active = true;
        ReadyEvent ready = new ReadyEvent();
        this.listener.dispatch(ready);
        state.get();
    }

    @Override
    public final float getDensity() {
        // Fixed density for this session type.
        return 11.81f;
    }
}
