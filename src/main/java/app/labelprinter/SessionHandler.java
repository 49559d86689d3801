package app.labelprinter;

import app.device.DeviceUtils;
import app.labelprinter.model.ReadyEvent;
import app.resources.RfidPrinterBase;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Session that sends the device command for the current state over the
 * connection, updates the state and marks the shared StateHolder active.
 */
public class SessionHandler extends BasePrinterSession {

    public static SessionHandler instance;

    /**
     * States 2 and 6 only send the command and return. Every other state transmits, with a
     * handshake first in state 1, and marks the holder active. All paths end in state 3 and return
     * true.
     */
    @Override
    public final boolean tryRun(OutputStream out, InputStream in) {
        synchronized (lock) {
            if (state.get() == 2 || state.get() == 6) {
                RfidPrinterBase.sendCommand(out, in);
                state.set(3);
                return true;
            }
        }
        synchronized (lock) {
            if (state.get() == 1) {
                DeviceUtils.handshake(out, in);
                try {
                    // Waiting releases the lock for up to 10 ms. An interrupt skips only the set
                    // below and stays on the thread; state 3 is still set after transmit.
                    lock.wait(10L);
                    state.set(3);
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            transmit();
            state.set(3);
        }
        StateHolder.getInstance().active = true;
        return true;
    }

    /**
     * State 4 sends the command and stays in 2. Any other state ends in 6 and sends only from
     * state 1. Send failures are ignored, and both paths post ReadyEvent.
     */
    @Override
    public final void run(OutputStream out, InputStream in) {
        state.get();
        if (state.get() == 4) {
            synchronized (lock) {
                try {
                    state.set(2);
                    RfidPrinterBase.sendCommand(out, in);
                } catch (Exception e) { /* ignored */ }
            }
            StateHolder.getInstance().active = true;
            ReadyEvent model = new ReadyEvent();
            listener.dispatch(model);
        } else {
            synchronized (lock) {
                if (state.get() == 1) {
                    try {
                        state.set(2);
                        RfidPrinterBase.sendCommand(out, in);
                    } catch (Exception e) { /* ignored */ }
                }
                state.set(6);
            }
            StateHolder.getInstance().active = true;
            ReadyEvent model = new ReadyEvent();
            listener.dispatch(model);
            state.get();
        }
    }

    @Override
    public final float getDensity() {
        return 8f;
    }
}
