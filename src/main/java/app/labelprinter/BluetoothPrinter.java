/*
 * Drives a Bluetooth label printer through a number kept in the atomic state field. tryRun sets 3
 * while a write is queued, WriteTask sets 1 while it transmits and 0 when done, resets and
 * handshakes set 2, and failures set 4. tryRun and run put WriteTask and ResetTask objects on
 * commandQueue, and those tasks call back into sendInit, tryRunWith, logState and transmit.
 * stateLock keeps the state-2 check in tryRun from interleaving with a reset. tryRun and transmit
 * set StateHolder's active flag on every exit.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;
import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.ReadyEvent;
import app.protocol.ProtocolException;
import app.resources.RfidPrinterBase;
import errors.SessionErrors;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class BluetoothPrinter
extends ReadSession {
    public static BluetoothPrinter instance;

    /* Finds the three-byte status header and reads the two-byte big-endian value stored after it. */
    public static LabelPrinter parseStatus(byte[] data) {
        // Example: with the header at 0 and bytes 4 and 5 holding 0x01 and 0x2C, the value is
        // 1*256+44 = 300; byte 3 is skipped.
        byte[] header = PluginUtils.commandBytesX;
        int length = data.length;
        int start;
        search: {
            if (data.length != 0) {
                if (length > data.length) {
                    length = data.length;
                }
                for (start = 0; start < length; ++start) {
                    // The start + 3 < length test needs at least one byte past the header, so a
                    // header too close to the end counts as not found.
                    if (data[start] == header[0] && start + 3 < length) {
                        int i;
                        for (i = 1; i < 3 && data[start + i] == header[i]; ++i) {
                        }
                        if (i == 3) {
                            break search;
                        }
                    }
                }
            }
            start = -1;
        }
        // -1 stands for no header, or too few bytes after it to hold the value.
        int value = -1;
        if (start != -1) {
            int low = start + 5;
            if (low < data.length) {
                value = (data[start + 4] & 255) * 256 + (data[low] & 255);
            }
        }
        return new LabelPrinter(value, new byte[0]);
    }

    @Override
    public final void onStatus(int n) {
    }

    /**
     * State 2 is consumed under stateLock and reported as success with no I/O. State 4 retries by
     * transmitting directly.
     */
    @Override
    public final boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        Objects.toString(this.state);
        try {
            synchronized (this.stateLock) {
                if (this.state.get() == 2) {
                    this.state.set(0);
                    return true;
                }
            }
            if (this.state.get() == 4) {
                boolean result = this.tryRunWith(outputStream, inputStream);
                this.state.set(0);
                StateHolder.getInstance().active = true;
                return result;
            }
            // When neither shortcut applies, the state becomes 3 and a WriteTask is queued with a
            // fresh flag and latch. If the task is alone on the queue it runs on this thread.
            // Otherwise this thread waits up to 5 seconds for it, and the flag, still false after
            // a timeout, is the result.
            this.state.set(3);
            AtomicBoolean atomicBoolean = new AtomicBoolean();
            CountDownLatch countDownLatch = new CountDownLatch(1);
            this.commandQueue.add(new WriteTask(this, outputStream, inputStream, atomicBoolean, countDownLatch));
            if (this.commandQueue.size() == 1) {
                ((Runnable)this.commandQueue.poll()).run();
            } else {
                try {
                    countDownLatch.await(5L, TimeUnit.SECONDS);
                }
                catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            return atomicBoolean.get();
        }
        finally {
            StateHolder.getInstance().active = true;
        }
    }

    @Override
    public final void run(OutputStream outputStream, InputStream inputStream) {
        // With an empty queue the printer is reset now; with tasks pending, a ResetTask is
        // appended instead so that it follows them.
        if (this.commandQueue.isEmpty()) {
            // After an error (state 4) the handshake is skipped: the method transmits, clears the
            // queue, sets state 2 and reports ready.
            if (this.state.get() == 4) {
                this.transmit();
                StateHolder.getInstance().active = true;
                this.commandQueue.clear();
                this.state.set(2);
                if (this.listener != null) {
                    StateHolder.getInstance().active = true;
                    this.listener.dispatch(new ReadyEvent());
                }
            } else {
                synchronized (this.stateLock) {
                    this.state.set(2);
                    try {
                        // Only a ProtocolException with code 1280 stops the reset, after it is
                        // reported; any other handshake failure is ignored and the reset goes on.
                        DeviceUtils.handshake(outputStream, inputStream);
                    }
                    catch (Exception exception) {
                        if (exception instanceof ProtocolException && ((ProtocolException)exception).code == 1280) {
                            this.reportError((ProtocolException)exception);
                            return;
                        }
                    }
                    if (this.state.get() != 4) {
                        try {
                            this.logState(false);
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    this.transmit();
                    StateHolder.getInstance().active = true;
                    this.commandQueue.clear();
                    ViewAdapter listener = this.listener;
                    if (listener != null) {
                        listener.dispatch(new ReadyEvent());
                    }
                }
            }
        } else {
            this.commandQueue.add(new ResetTask(this));
        }
    }

    @Override
    public final void runWith(ViewAdapter viewAdapter, InputStream inputStream, OutputStream outputStream) {
        // Clearing the queue after super.runWith drops tasks left over from a previous job.
        super.runWith(viewAdapter, inputStream, outputStream);
        this.commandQueue.clear();
    }

    @Override
    public final boolean tryRunWith(OutputStream outputStream, InputStream inputStream) {
        try {
            this.transmit();
            StateHolder.getInstance().active = true;
            return true;
        }
        catch (ProtocolException protocolException) {
            this.reportError(protocolException);
            return false;
        }
    }

    @Override
    public final HashSet ignoredErrorCodes() {
        return new HashSet();
    }

    @Override
    public final float getDensity() {
        return 11.81f;
    }

    @Override
    public final boolean transmit() {
        try {
            boolean result;
            int n = RfidPrinterBase.sendCommand(this.output, this.input);
            this.commandQueue.clear();
            if (n == 0) {
                result = true;
                return result;
            }
            ViewAdapter listener = this.listener;
            if (listener != null) {
                PrintErrorEvent printErrorEvent = new PrintErrorEvent();
                printErrorEvent.code = 5632;
                printErrorEvent.subCode = 3;
                listener.dispatch(printErrorEvent);
            }
            result = false;
            return result;
        }
        finally {
            StateHolder.getInstance().active = true;
        }
    }

    @Override
    public final LabelPrinter readResponse(boolean flag) {
        int n;
        AtomicInteger atomicInteger = this.state;
        try {
            this.waitForData();
            // waitForData can return with nothing available, which gives an empty array that
            // parseStatus treats as not found.
            byte[] data = new byte[this.input.available()];
            DeviceUtils.readAvailable(this.input, data, 0, data.length);
            LabelPrinter labelPrinter = BluetoothPrinter.parseStatus(data);
            n = 1;
            while (n <= 8) {
                RfidPrinterBase.containsSequence(data, DeviceUtils.buildModeFrame(n));
                ++n;
            }
            if (labelPrinter.index != -1) {
                return labelPrinter;
            }
            n = 1;
            while (n <= 8) {
                if (RfidPrinterBase.containsSequence(data, DeviceUtils.buildModeFrame(n))) {
                    atomicInteger.set(4);
                    throw new ProtocolException(n << 8);
                }
                ++n;
            }
        }
        catch (IOException iOException) {
            throw SessionErrors.createError(atomicInteger, 4, 5632);
        }
        return null;
    }

    @Override
    public final void logState(boolean flag) {
    }

    @Override
    public final boolean sendInit() {
        try {
            int n = DeviceUtils.handshake(this.output, this.input);
            if (n != 0) return false;
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    public final void clearTags() {
    }

    /**
     * Polls available() every 40 ms. After 500 polls, about 20 seconds, it sets state 4 and throws
     * ProtocolException 5644 if state is 1, the value WriteTask sets while transmitting. In any
     * other state it returns with no data. An interrupt sets state 4, restores the interrupt flag
     * and returns.
     */
    public final void waitForData() throws IOException {
        int available = 0;
        int polls = 0;
        while (available == 0) {
            available = this.input.available();
            AtomicInteger atomicInteger = this.state;
            ++polls;
            try {
                if (polls > 500) {
                    if (atomicInteger.get() == 1) {
                        atomicInteger.set(4);
                        throw new ProtocolException(5644);
                    }
                    break;
                }
                Thread.sleep(40L);
                continue;
            }
            catch (InterruptedException interruptedException) {
                atomicInteger.set(4);
                Thread.currentThread().interrupt();
            }
            break;
        }
    }
}
