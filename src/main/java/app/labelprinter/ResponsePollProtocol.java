/*
 * Polls a printer over a stateful session and tears it down. processResponse works only in states
 * other than 0, 3 and 4: it reads a config block, counts all-zero blocks, parses a 0x55 0x55 0xB3
 * status frame for signal strength, a progress value and an error byte, then looks for a 0x55 0x55
 * 0xDB error frame and counts stalled polls. sendConfig enters state 1, run either finishes a
 * state 4 session or sends a data frame in state 2, and tryRun sets state 3 so polling stops.
 * Errors surface through reportError or a thrown ProtocolException.
 */
package app.labelprinter;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import queue.QueueHolder;
import app.permissions.PluginUtils;
import app.labelprinter.model.ReadyEvent;
import app.protocol.ProtocolException;
import app.resources.RfidPrinterBase;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public final class ResponsePollProtocol extends BaseSession {
    public static ResponsePollProtocol activeInstance;

    @Override
    public final float getDensity() {
        // Same 8.0 that ConfigurationHolder.applyConfig assigns as speed for print heads below 300
        // dpi.
        return 8.0f;
    }

    @Override
    public final boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        // State 3 is set before the lock is taken, so a poll already in progress stops at its
        // recheck after the read.
        this.state.set(3);
        synchronized (this.lock) {
            try {
                transmit();
                ThreadPoolExecutor threadPoolExecutor = this.executor;
                if (threadPoolExecutor != null) {
                    // shutdownNow interrupts running executor tasks and drops queued ones; a null
                    // executor is skipped.
                    threadPoolExecutor.shutdownNow();
                }
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Objects.toString(this.state);
            // Any exception from transmit, the shutdown or the sleep is printed and swallowed, so
            // the shared active flag is set and true is returned on every path.
            StateHolder.getInstance().active = true;
        }
        return true;
    }

    @Override
    public final void run(OutputStream outputStream, InputStream inputStream) {
        // State 4 takes the finishing path without the lock: pending commands go to the parser,
        // one command is sent, and a ReadyEvent is dispatched even if the send failed.
        if (this.state.get() == 4) {
            onIdle();
            QueueHolder responseParser = this.responseParser;
            responseParser.setPendingCommands(this.pendingCommands);
            try {
                RfidPrinterBase.sendCommand(outputStream, inputStream);
            } catch (Exception e) {
            }
            StateHolder.getInstance().active = true;
            ReadyEvent readyEvent = new ReadyEvent();
            this.listener.dispatch(readyEvent);
            this.state.get();
            return;
        }
        synchronized (this.lock) {
            // State 2 keeps processResponse polling, but stalls are counted only in state 1.
            this.state.set(2);
            try {
                DeviceUtils.sendDataFrame(this.listener, inputStream, outputStream);
                onIdle();
                // ready is set only when the data frame and onIdle complete without an exception;
                // the ReadyEvent below is dispatched either way.
                this.ready = true;
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ReadyEvent readyEvent = new ReadyEvent();
            this.listener.dispatch(readyEvent);
            this.state.get();
        }
    }

    @Override
    public final void onMessage(Operation operation) {
        synchronized (this.lock) {
        }
    }

    @Override
    public final synchronized void processResponse() {
        if (this.state.get() != 0 && this.state.get() != 3 && this.state.get() != 4) {
            byte[] readConfigBlock = DeviceUtils.readConfigBlock(this.output, this.input);
            // Consecutive blocks equal to 100 zero bytes are counted; the fifth in a row reports
            // 5632, and any other block resets the count.
            if (Arrays.equals(readConfigBlock, new byte[100])) {
                int unchanged = this.unchangedCount + 1;
                this.unchangedCount = unchanged;
                if (unchanged >= 5) {
                    reportError(new ProtocolException(5632));
                    return;
                }
            } else {
                this.unchangedCount = 0;
            }
            // State is rechecked after the blocking read, because tryRun sets it without holding
            // this monitor.
            if (this.state.get() != 0 && this.state.get() != 3 && this.state.get() != 4) {
                int indexOfBytes = DeviceUtils.indexOfBytes(readConfigBlock, PluginUtils.commandBytesA0);
                if (indexOfBytes != -1 && readConfigBlock[indexOfBytes] == 85 && readConfigBlock[indexOfBytes + 1] == 85
                        && readConfigBlock[indexOfBytes + 2] == -77) {
                    int highIndex = indexOfBytes + 8;
                    int lowIndex = indexOfBytes + 9;
                    if (readConfigBlock.length > lowIndex) {
                        // Signal strength is big-endian at offsets 8 and 9. For example, 0x01 0x2C
                        // gives 300.
                        this.signalStrength = readConfigBlock[highIndex] << 8;
                        this.signalStrength = (readConfigBlock[lowIndex] & 0xff) + this.signalStrength;
                    }
                    if (100 >= indexOfBytes + 6) {
                        // A changed value at offsets 4 and 5 counts as progress and resets the
                        // stall counter.
                        int value = (readConfigBlock[indexOfBytes + 5] & 0xff) + (readConfigBlock[indexOfBytes + 4] << 8);
                        if (this.lastValue != value) {
                            this.errorCount = 0;
                            this.lastValue = value;
                        }
                    }
                    int errorIndex = indexOfBytes + 10;
                    if (readConfigBlock.length > errorIndex) {
                        byte errorByte = readConfigBlock[errorIndex];
                        // Any positive byte at offset 10 is an error. A code that maps to 0 is
                        // reported as 65280 (0xFF00).
                        if (errorByte > 0) {
                            int errorCode = DeviceErrors.toErrorCode(errorByte);
                            reportError(new ProtocolException(errorCode != 0 ? errorCode : 65280));
                            return;
                        }
                    }
                }
                // A 0x55 0x55 0xDB frame carries its code at offset 4, and 0 is again mapped to
                // 65280.
                int errorFrameIndex = DeviceUtils.indexOfBytes(readConfigBlock, PluginUtils.commandBytesD0);
                // The error frame is used only when the pattern is found, its first three bytes
                // are 0x55 0x55 0xDB and offset 4 lies inside the block.
                if (!(errorFrameIndex == -1 || readConfigBlock[errorFrameIndex] != 85 || readConfigBlock[errorFrameIndex + 1] != 85
                        || readConfigBlock[errorFrameIndex + 2] != -37 || errorFrameIndex + 4 >= readConfigBlock.length)) {
                    int errorCode = DeviceErrors.toErrorCode(readConfigBlock[errorFrameIndex + 4]);
                    if (errorCode == 0) {
                        errorCode = 65280;
                    }
                    reportError(new ProtocolException(errorCode));
                    return;
                }
                // Stalled polls are counted only in state 1. More than 200 without a value change
                // throws 5644.
                if (this.state.get() == 1) {
                    this.errorCount++;
                }
                // The limit is checked in every polling state while only state 1 raises the
                // counter; the exception leaves this synchronized method and reaches the caller.
                if (this.errorCount > 200) {
                    throw new ProtocolException(5644);
                }
            }
        }
    }

    @Override
    public final void sendConfig() {
        // The payload size is sent only when entering state 1, so repeated calls do not resend it.
        if (this.state.get() != 1) {
            // Entering from any other state, including after run or tryRun has changed it, sends
            // the payload size again.
            DeviceUtils.sendPayloadSize(this.sessionMode, this.input, this.output);
        }
        this.state.set(1);
    }
}
