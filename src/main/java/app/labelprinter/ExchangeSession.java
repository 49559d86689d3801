/*
 * Drives the printer handshake and the wait for a status reply, with handshakeLock serialising
 * tryRun and run so only one handshake runs at a time. The state counter carries the session
 * through its phases: tryRun marks handshaking and returns to 0, run moves to 2 and does its own
 * handshake and status read, and readResponse drops to 4 when a mode frame arrives. previousStatus
 * and currentStatus are shared: run snapshots the current value, and readResponse stops early once
 * a newer positive status has been stored. Each run that gets past the already-running check
 * dispatches a ReadyEvent.
 */
package app.labelprinter;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import app.protocol.ProtocolException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import app.labelprinter.model.ReadyEvent;
import app.resources.RfidPrinterBase;

/**
 * Runs the handshake and the status wait under handshakeLock. States: 2 running, 3 handshaking, 4
 * stopped by a mode frame.
 */
public final class ExchangeSession extends StatusProtocol {
    @Override
    public final boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        boolean result;
        try {
            synchronized (handshakeLock) {
                // Marked handshaking for the duration; the reset to 0 below happens only if
                // handshake returns normally.
                this.state.set(3);
                try {
                    result = handshake(outputStream, inputStream);
                } catch (Exception unused) {
                    // Any failure inside handshake surfaces as the same code, 5632, without the
                    // original cause.
                    throw new ProtocolException(5632);
                } finally {
                    // Wakes one waiter on handshakeLock whether the handshake passed or failed.
                    handshakeLock.notify();
                }
                this.state.set(0);
                this.previousStatus = 0;
                this.currentStatus = 0;
            }
        } catch (Throwable th) {
            // Failure path: flush input with an empty buffer, mark the shared holder active and
            // clear both statuses, then rethrow.
            DeviceErrors.flushInput(new byte[0]);
            StateHolder.getInstance().active = true;
            this.previousStatus = 0;
            this.currentStatus = 0;
            throw th;
        }
        // Same cleanup as the failure path, so the shared state matches whichever way the
        // handshake ended.
        DeviceErrors.flushInput(new byte[0]);
        StateHolder.getInstance().active = true;
        this.previousStatus = 0;
        this.currentStatus = 0;
        return result;
    }

    @Override
    public final void run(OutputStream outputStream, InputStream inputStream) {
        // A session halted by a mode frame resumes straight into state 2 without a new handshake
        // or status read.
        if (this.state.get() == 4) {
            this.state.set(2);
            StateHolder.getInstance().active = true;
            this.listener.dispatch(new ReadyEvent());
            return;
        }
        // Snapshot taken before the running check; readResponse gives up only when a later status
        // exceeds this value.
        this.previousStatus = this.currentStatus;
        // Already running: return with no handshake and no event.
        if (this.state.get() == 2) {
            return;
        }
        this.state.set(2);
        synchronized (handshakeLock) {
            // Uses the session's own streams rather than the parameters; a nonzero handshake
            // result skips the status read but still dispatches.
            if (DeviceUtils.handshake(this.output, this.input) == 0) {
                // Only a status of exactly 0 marks the holder active; -1 from an early exit or any
                // other status just dispatches.
                if (readStatusSafe(this.input) == 0) {
                    this.listener.dispatch(new ReadyEvent());
                    StateHolder.getInstance().active = true;
                } else {
                    this.listener.dispatch(new ReadyEvent());
                }
            } else {
                this.listener.dispatch(new ReadyEvent());
            }
        }
    }

    @Override
    public final int readStatusSafe(InputStream inputStream) {
        try {
            return readResponse(inputStream);
        } catch (IOException unused) {
            throw new ProtocolException(5632);
        }
    }

    /**
     * Polls every 100 ms for at most 100 attempts, so a silent device fails with 5644 after about
     * ten seconds of sleeping.
     */
    public final int readResponse(InputStream inputStream) throws IOException {
        int attempts = 0;
        while (true) {
            if (this.state.get() == 4) {
                return -1;
            }
            int current = this.currentStatus;
            int previous = this.previousStatus;
            // A newer positive status was stored after run's snapshot, for example previous 1 and
            // current 2, so this wait returns -1.
            if (current > 0 && current > previous) {
                return -1;
            }
            inputStream.available();
            try {
                attempts++;
                if (attempts > 100) {
                    throw new ProtocolException(5644);
                }
                Thread.sleep(100L);
                int parseStatus;
                try {
                    int available = inputStream.available();
                    byte[] buffer = new byte[available];
                    DeviceUtils.readAvailable(inputStream, buffer, 0, available);
                    // Any of the eight mode frames halts the session in state 4 and throws the
                    // mode shifted into the high byte, e.g. mode 3 gives 768.
                    for (int mode = 1; mode <= 8; mode++) {
                        if (RfidPrinterBase.containsSequence(buffer, DeviceUtils.buildModeFrame(mode))) {
                            this.state.set(4);
                            throw new ProtocolException(mode << 8);
                        }
                    }
                    parseStatus = parseStatus(buffer);
                } catch (IOException unused) {
                    throw new ProtocolException(5632);
                }
                // A negative parse means no usable status yet, so polling continues and uses
                // another attempt.
                if (parseStatus < 0) {
                    continue;
                }
                this.currentStatus = parseStatus;
                return parseStatus;
            } catch (InterruptedException unused2) {
                throw new ProtocolException(5632);
            }
        }
    }
}
