package app.labelprinter;

import android.os.Handler;
import android.os.Looper;

import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.ReadyEvent;
import app.pipe.PipeStep;
import app.protocol.ProtocolException;
import app.resources.RfidPrinterBase;
import app.platform.views.ViewAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session state lives in an AtomicInteger. In the shown code, 0 means reset, 2 means transmit in
 * progress, 3 means sent by tryRun and 6 means sent by run.
 */
public abstract class PrinterSession implements PipeStep {
    public final AtomicInteger state;
    public final int timeoutMs;
    public ViewAdapter listener;
    public final Object lock;
    public InputStream input;
    public OutputStream output;

    public PrinterSession() {
        new Handler(Looper.getMainLooper());
        state = new AtomicInteger();
        timeoutMs = 200;
        lock = new Object();
    }

    public abstract float getDensity();

    @Override
    public final synchronized void onResult(Operation message) {
        int current = this.state.get();
        // States 0, 1 and 5 reject results
        if (current == 0 || current == 1 || current == 5) {
            throw null;
        }
    }

    @Override
    public void runWith(ViewAdapter l, InputStream i, OutputStream o) {
        this.input = i;
        this.output = o;
        this.listener = l;
        Objects.toString(i);
        this.toString();
        try {
            // Clears the shared active flag and resets state to 0. A ProtocolException goes to
            // reportError instead of propagating.
            StateHolder.getInstance().active = false;
            this.state.set(0);
        } catch (ProtocolException e) {
            reportError(e);
        }
    }

    @Override
    public void run(OutputStream output, InputStream input) {
        state.get();
        // State is 2 only while transmit runs under lock. 6 then marks the send as done, and
        // tryRun treats that as nothing left to send. A failed send, already reported as an
        // error, resets the state and sends no ready.
        synchronized (lock) {
            state.set(2);
            if (!transmit()) {
                state.set(0);
                return;
            }
            state.set(6);
        }
        StateHolder.getInstance().active = true;
        ReadyEvent ready = new ReadyEvent();
        // listener must already be set by runWith, or this throws NullPointerException.
        listener.dispatch(ready);
        state.get();
    }

    @Override
    public boolean tryRunWith(OutputStream output, InputStream input) {
        try {
            // Streams given earlier through runWith take precedence over these arguments.
            if (this.output == null) this.output = output;
            if (this.input == null) this.input = input;
            int cur = this.state.get();
            // States 6 and 3 mean the command was already sent, so transmit is skipped. Either way
            // state ends at 0.
            switch (cur) {
                case 6:
                case 3:
                    break;
                default:
                    transmit();
            }
            this.state.set(0);
        } catch (ProtocolException e) {
            reportError(e);
            return false;
        } finally {
            // The active flag is set to true even when reportError ran and false is returned.
            StateHolder.getInstance().active = true;
        }
        return true;
    }

    @Override
    public boolean tryRun(OutputStream dstout, InputStream srcin) {
        synchronized (lock) {
            // After run has finished (state 6) nothing is resent. Otherwise the result of
            // transmit is ignored, and true is always returned.
            if (this.state.get() == 6) {
                return true;
            }
            transmit();
        }
        state.set(3);
        StateHolder.getInstance().active = true;
        return true;
    }

    /**
     * Returns a new empty set each call, so no codes are ignored unless a subclass overrides this.
     */
    public HashSet ignoredErrorCodes() {
        return new HashSet();
    }

    public void reportError(ProtocolException error) {
        // An error is dropped when there is no listener, when the state is 3, or when its code is
        // in ignoredErrorCodes.
        if (listener != null && this.state.get() != 3 && !ignoredErrorCodes().contains(error.code)) {
            PrintErrorEvent err = new PrintErrorEvent();
            err.code = error.code;
            listener.dispatch(err);
        }
    }

    // Sends the pending command; a failure is reported to the listener as error 5632
    public boolean transmit() {
        try {
            if (RfidPrinterBase.sendCommand(output, input) != 0) {
                ViewAdapter listener = this.listener;
                if (listener != null) {
                    PrintErrorEvent err = new PrintErrorEvent();
                    err.code = 5632;
                    err.subCode = 3;
                    listener.dispatch(err);
                }
                return false;
            }
            return true;
        } catch (Throwable e) {
            throw e;
        }
    }
}
