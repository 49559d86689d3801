/*
 * Polls a printer over paired input and output streams while a job runs, keeping a numeric state
 * in which 0, 3 and 4 stop all polling. startSession resets the counters and starts a ViewRunnable
 * for this session on a new executor. sendConfig moves the state to 1. waitLoop then calls
 * processResponse over and over; each call reads a 100-byte block, pulls lastValue, lastStatus,
 * signalStrength and statusCode from a status frame, and reports device errors. run either
 * finishes a session that has errored (state 4), or sends a data frame and waits for statusCode 2.
 * lock guards the send-and-wait steps.
 */
package app.labelprinter;

import android.os.SystemClock;

import app.bluetooth.LoggingThreadPoolExecutor;
import app.device.DeviceUtils;
import app.device.DeviceErrors;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;
import app.labelprinter.model.PrintProgressEvent;
import app.labelprinter.model.ReadyEvent;
import app.resources.RfidPrinterBase;
import app.ui.ViewRunnable;
import errors.SessionErrors;
import queue.QueueHolder;
import app.protocol.ProtocolException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public abstract class BaseSession extends PrinterSession {
    /**
     * Two-byte value read from offsets 4 and 5 after the status frame start. run sends it as
     * progress. It is volatile because processResponse writes it and run reads it, and these can
     * run on different threads.
     */
    public volatile int lastValue = 0;
    /**
     * Status byte read from offset 6 after the frame start. Each new value resets errorCount.
     */
    public volatile int lastStatus = 0;
    /**
     * Counts all-zero reads in a row. The fifth one reports 5632, and any other read sets it back
     * to 0.
     */
    public int unchangedCount = 0;
    /**
     * Byte at offset 11 after the frame start. A value of 2 ends run's wait and triggers a
     * PrintProgressEvent. tryRun resets it to 0.
     */
    public int statusCode = 0;
    /**
     * Copied into signalStrength at every startSession.
     */
    public int defaultSignal = 0;
    public int reserved = 0;
    /**
     * Cleared at startSession and passed to responseParser on run's state-4 path.
     */
    public final ArrayList pendingCommands = new ArrayList();
    /**
     * waitLoop polls only while this is true. Otherwise it sleeps 30 ms per pass. run sets it back
     * to true when it finishes.
     */
    public boolean ready = true;

    @Override
    public final void setSessionMode(int mode) {
        this.sessionMode = mode;
    }

    /**
     * Replaced at each startSession and stopped by tryRun. It is null before the first start.
     */
    public LoggingThreadPoolExecutor executor;
    /**
     * Number of poll rounds counted as misses while the state is 1. A change in value or status
     * resets it to 0, and so does waitLoop. Once it exceeds timeoutMs, the code raises 5644.
     */
    public int errorCount = 0;
    /**
     * Big-endian 16-bit number read from offsets 8 and 9 after the frame start, for example bytes
     * 1 and 44 give 300.
     */
    public volatile int signalStrength;

    /**
     * Stops the session. It clears statusCode and sets state 3, which ends the loops in waitLoop
     * and processResponse. Then, under lock, it transmits and stops the executor. Any exception is
     * swallowed and the 300 ms sleep is skipped, so the method returns true on every path.
     */
    @Override
    public boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        this.statusCode = 0;
        this.state.set(3);
        synchronized (this.lock) {
            try {
                transmit();
                if (this.executor != null) {
                    this.executor.shutdownNow();
                }
                Thread.sleep(300L);
            } catch (Exception e) {
            }
            Objects.toString(this.state);
            // The shared active flag is set whether or not transmit succeeded.
            StateHolder.getInstance().active = true;
        }

        return true;
    }

    /**
     * Takes one of two paths. In state 4 (an error was reported), it hands pendingCommands to
     * responseParser, sends a closing command and dispatches ReadyEvent. In any other state, under
     * lock, it sets state 2, sends the data frame and waits up to 300 rounds. The wait ends when
     * statusCode becomes 2, the state leaves 2, or sessionMode is 0. Each round sleeps 50 ms and
     * waits up to 5 ms, so the wait lasts about 15 to 17 seconds at most.
     */
    @Override
    public void run(OutputStream outputStream, InputStream inputStream) {

        if (this.state.get() == 4) {
            this.onIdle();
            QueueHolder responseParser = this.responseParser;
            responseParser.setPendingCommands(this.pendingCommands);
            try {
                RfidPrinterBase.sendCommand(outputStream, inputStream);
            } catch (Exception e) {
            }

            StateHolder.getInstance().active = true;
            ReadyEvent model = new ReadyEvent();
            this.listener.dispatch(model);
            this.state.get();
        } else {
            synchronized (this.lock) {
                this.state.set(2);
                try {
                    DeviceUtils.sendDataFrame(this.listener, inputStream, outputStream);
                    this.onIdle();
                    int attempts = 0;
                    do {
                        if (this.statusCode == 2 || this.state.get() != 2 || this.sessionMode == 0) {
                            break;
                        }
                        Thread.sleep(50L);
                        // wait releases lock for a moment, so other code that needs lock can get
                        // in while this thread polls, such as onMessage or tryRun.
                        this.lock.wait(5L);
                    } while (++attempts < 300);
                } catch (Exception e) {
                    // An exception, including an interrupt, ends the wait early. Progress is then
                    // sent only if statusCode had already reached 2.
                    e.printStackTrace();
                }

                // statusCode 2: the printer has printed the job; its count goes out as progress.
                if (this.statusCode == 2) {
                    this.listener.dispatch(new PrintProgressEvent(this.lastValue, this.sessionMode));
                }
                // Marks the session ready again so waitLoop goes back to polling.
                this.ready = true;
                ReadyEvent model = new ReadyEvent();
                this.listener.dispatch(model);
                this.state.get();
            }
        }

    }

    /**
     * Clears the last value and status before the parent's setup, so every run starts counting
     * from 0.
     */
    @Override
    public void runWith(ViewAdapter listener, InputStream responseStream, OutputStream outputStream) {
        this.lastValue = 0;
        this.lastStatus = 0;
        super.runWith(listener, responseStream, outputStream);
        Objects.toString(this.input);
    }

    @Override
    public final boolean tryRunWith(OutputStream outputStream, InputStream inputStream) {
        return super.tryRunWith(outputStream, inputStream);
    }

    /**
     * States 3 (stopping) and 4 (already errored) ignore a new error. Any other state switches to
     * 4 first and then hands the error to the parent. As a result, only the first error after each
     * entry into state 4 is passed on.
     */
    @Override
    public final void reportError(ProtocolException status) {
        if (System.currentTimeMillis() < 1000L) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.state.get() == 3) {

        } else if (this.state.get() == 4) {
        } else {
            this.state.set(4);
            super.reportError(status);
        }
    }


    /**
     * Does one poll round; it does nothing in states 0, 3 and 4. It reads a block and first looks
     * for a status frame at the commandBytesA0 match. An incomplete status frame returns from the
     * round. In all other cases it goes on to look for an acknowledgement frame at the
     * commandBytesD0 match, then updates the miss count.
     */
    public void processResponse() {
        if (this.state.get() != 0 && this.state.get() != 3 && this.state.get() != 4) {
            this.state.get();

            byte[] response = DeviceUtils.readConfigBlock(this.output, this.input);
            // A block equal to 100 zero bytes counts as no data.
            if (Arrays.equals(response, new byte[100])) {
                if (++this.unchangedCount >= 5) {
                    this.reportError(new ProtocolException(5632));
                    return;
                }
            } else {
                this.unchangedCount = 0;
            }

            // The state is checked again because another thread, or the error just reported, may
            // have ended the session during the read.
            if (this.state.get() != 0 && this.state.get() != 3 && this.state.get() != 4) {
                int start = DeviceUtils.indexOfBytes(response, PluginUtils.commandBytesA0);
                // Used when DeviceErrors maps the device byte to 0.
                int fallbackCode = 65280;
                statusFrame:
                {
                    if (start != -1) {
                        try {
                            // A status frame begins with 85, 85, -77, and byte 3 is its payload
                            // length L. The frame is complete when the bytes at start+L+5 and
                            // start+L+6 are both -86. For example, L = 8 at start 0 puts the end
                            // markers at 13 and 14. The checksum is not checked here.
                            if (response[start] == 85 && response[start + 1] == 85 && response[start + 2] == -77) {
                                int end = response[3 + start] + start;
                                if (response[end + 5] == -86) {
                                    end += 6;
                                    if (response[end] == -86) {
                                        int signalIndex = start + 8;
                                        // A read past the end of the block throws
                                        // IndexOutOfBoundsException. That exception is caught
                                        // below, and the round moves on to the acknowledgement
                                        // search.
                                        if (100 >= signalIndex) {
                                            this.signalStrength = (response[signalIndex] & 255) << 8;
                                            this.signalStrength += response[start + 9] & 255;
                                        }

                                        int statusIndex = start + 6;
                                        if (100 >= statusIndex) {
                                            // The high byte is used signed, so a high byte of 128
                                            // or more gives a negative value. For example, bytes 1
                                            // and 44 give 300.
                                            int value = (response[start + 4] << 8) + (response[5 + start] & 255);
                                            int status = response[statusIndex] & 255;
                                            // A new status or value counts as progress and resets
                                            // the miss count.
                                            if (status != this.lastStatus) {
                                                this.lastStatus = status;
                                                this.errorCount = 0;
                                            }

                                            if (value != this.lastValue) {
                                                this.errorCount = 0;
                                                this.lastValue = value;
                                            }
                                        }

                                        if (100 >= start + 11) {
                                            this.statusCode = response[start + 11];
                                        }

                                        // A positive byte at offset 10 is a device error.
                                        // DeviceErrors maps it to a code, and 0 becomes 65280.
                                        start += 10;
                                        if (100 >= start) {
                                            byte errorByte = response[start];
                                            if (errorByte > 0) {
                                                int code = DeviceErrors.toErrorCode(errorByte);
                                                this.reportError(new ProtocolException(code == 0 ? 65280 : code));
                                                return;
                                            }
                                        }
                                        // A complete frame with no error leaves the block and
                                        // still goes through the acknowledgement search and the
                                        // miss check.
                                        break statusFrame;
                                    }
                                }
                                // Incomplete status frame
                                if (this.state.get() == 1) {
                                    // In state 1 an incomplete frame counts as a miss. In other
                                    // states it is just dropped.
                                    ++this.errorCount;
                                    return;
                                }
                                return;
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }

                // An acknowledgement frame has 85, 85 and then -37 at its start, and an error byte
                // at offset 4. It is always reported as an error, with 0 replaced by 65280.
                int ackIndex = DeviceUtils.indexOfBytes(response, PluginUtils.commandBytesD0);
                if (ackIndex != -1) {
                    int codeIndex = 4 + ackIndex;
                    if (100 > codeIndex && response[ackIndex] == 85 && response[ackIndex + 1] == 85) {
                        ackIndex += 2;
                        if (response[ackIndex] == -37) {
                            int code = DeviceErrors.toErrorCode(response[codeIndex]);
                            this.reportError(new ProtocolException(code != 0 ? code : fallbackCode));
                            return;
                        }
                    }
                }

                // In state 1, every round that gets this far adds one. A change found earlier in
                // the same round has already set the count back to 0, so the count ends the round
                // at 1.
                if (this.state.get() == 1) {
                    ++this.errorCount;
                }

                // errorCount is a count of rounds, and it is compared directly with timeoutMs.
                if (this.errorCount > this.timeoutMs) {

                    throw new ProtocolException(5644);
                }
            }
        }
    }

    /**
     * Status callbacks are ignored.
     */
    @Override
    public void onStatus(int status) {
    }

    /** Sends a queued page, then commits the job so the printer prints it. */
    public void onMessage(Operation operation) {
        // All of this runs under lock. A null operation is ignored, and a ProtocolException from
        // start is reported and stops the work. run is called only once the operation reports
        // complete. Java monitors are reentrant, so run can take lock again on this same thread.
        synchronized (this.lock) {
            if (operation == null) {
                return;
            }
            try {
                operation.start();
            } catch (ProtocolException e) {
                this.reportError(e);
                return;
            }
            if (operation.isComplete()) {
                this.run(this.output, this.input);
            }
        }
    }

    /**
     * Prepares a new job. If output is not yet set it waits 100 ms once, then flushes input and
     * clears the shared active flag. Under lock it resets the value, status, pending commands and
     * signal. It then replaces the executor with a new one that runs a ViewRunnable for this
     * session. A ProtocolException from any of these steps goes to reportError.
     */
    public final void startSession() {
        if (this.output == null) {
            SystemClock.sleep(100L);
        }

        try {
            DeviceErrors.flushInput(new byte[0]);
            StateHolder.getInstance().active = false;
            synchronized (this.lock) {
                this.lastValue = 0;
                this.lastStatus = 0;
                this.pendingCommands.clear();
                this.signalStrength = this.defaultSignal;
                // Any previous executor is stopped first. An exception during shutdown is ignored,
                // and the field is overwritten anyway.
                if (this.executor != null) {
                    try {
                        this.executor.shutdownNow();
                        this.executor = null;
                    } catch (Exception e) {
                    }
                }

                // The random UUID gives each executor its own name.
                this.executor = DeviceUtils.createNamedExecutor("CommitDataExecutor-" + UUID.randomUUID());
                this.executor.execute(new ViewRunnable(8, this));
            }
        } catch (ProtocolException e) {
            this.reportError(e);
        }

        Objects.toString(this.state);

    }

    /**
     * Sends the payload size for sessionMode unless the state is already 1, then sets state 1. A
     * second call therefore sends nothing.
     */
    public void sendConfig() {
        if (this.state.get() != 1) {
            DeviceUtils.sendPayloadSize(
                    this.sessionMode,
                    this.input,
                    this.output
            );

        }


        this.state.set(1);
    }


    /**
     * Hook that run calls on both of its paths. It does nothing here.
     */
    public void onIdle() {
    }

    /**
     * Receives pendingCommands on run's state-4 path.
     */
    public QueueHolder responseParser;
    /**
     * A value of 0 ends both waitLoop and run's wait.
     */
    public int sessionMode;

    /**
     * Polls until the state becomes 0, 3 or 4, or sessionMode becomes 0. Each ready pass runs one
     * processResponse and waits 5 ms on lock. It then sleeps in 10 ms steps until 1000 ms have
     * passed in state 2, or 50 ms in other states. Passes while not ready only sleep 30 ms.
     */
    public final void waitLoop() {
        this.errorCount = 0;
        this.unchangedCount = 0;

        while (this.state.get() != 0
                && this.state.get() != 3
                && this.state.get() != 4
                && this.sessionMode != 0) {
            if (!this.ready) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    // An interrupt during the not-ready sleep ends the loop with a
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            } else {
                this.processResponse();
                try {
                    int interval;
                    if (this.state.get() == 2) {
                        interval = 1000;
                    } else {
                        interval = 50;
                    }

                    synchronized (this.lock) {
                        this.lock.wait(5L);
                    }

                    long startTime = System.currentTimeMillis();
                    long elapsed = 0L;
                    while (elapsed < (long) interval) {
                        elapsed = System.currentTimeMillis() - startTime;
                        Thread.sleep(10L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Checked again after the pause. The error is built by SessionErrors.createError
                // from the state, 4 and code 5644.
                if (this.errorCount > this.timeoutMs) {

                    throw SessionErrors.createError(this.state, 4, 5644);
                }
            }
        }


    }


}
