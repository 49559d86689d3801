/*
 * Drives one printer connection through a readiness handshake, a status poll loop and a closing
 * step, using the inherited state counter as the shared phase marker. tryRun sets state 3 and runs
 * handshake, which sends a connect command and then polls a ready command, checking each reply for
 * fixed byte patterns. readStatus reads raw input every 100 ms until parseStatus finds a status
 * frame, a mode frame moves the state to 4, or a pass limit is hit. run closes the session and
 * posts a ReadyEvent; previousStatus and currentStatus hold the last two status values and are
 * reset around each handshake.
 */
package app.labelprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;
import app.labelprinter.model.ReadyEvent;
import app.labelprinter.model.PrintErrorEvent;
import app.resources.RfidPrinterBase;
import app.protocol.ProtocolException;

// Printer session that checks readiness and polls status frames from the input stream
public class StatusProtocol extends PrinterSession {

    public static StatusProtocol instance;
    /**
     * readStatus compares this pair: once currentStatus is positive and above previousStatus it
     * returns -1 without reading, and run copies current into previous, which lets reading resume.
     */
    public int previousStatus = 0;
    public int currentStatus = 0;
    /**
     * Keeps tryRun's handshake from overlapping run's quiet handshake and transmit.
     */
    public final Object handshakeLock = new Object();

    @Override
    public void onStatus(int status) {
    }

    @Override
    public float getDensity() {
        return 8.0f;
    }

    // Runs the readiness handshake under the session lock, then clears the status counters
    @Override
    public boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        boolean doConnect = false;
        try {
            synchronized (this.handshakeLock) {
                // State 3 marks the handshake in progress; handshakeLock keeps it from overlapping
                // run's quiet handshake.
                this.state.set(3);
                try {
                    doConnect = this.handshake(outputStream, inputStream);
                } catch (Exception e) {
                    // Any failure from handshake is rethrown as a ProtocolException with code
                    // 0x1600, and the finally block below still runs.
                    throw new ProtocolException(0x1600);
                }
                this.previousStatus = 0;
                this.currentStatus = 0;
            }
        } finally {
            // This finally block runs even when the handshake throws, so the input flush, the
            // active flag and the zeroed counters happen on every path.
            DeviceErrors.flushInput(new byte[0]);
            StateHolder.getInstance().active = true;
            this.previousStatus = 0;
            this.currentStatus = 0;
        }
        return doConnect;
    }

    // Ends the session: runs a quiet handshake and a transmit, then posts an idle event
    @Override
    public void run(OutputStream outputStream, InputStream inputStream) {
        // State 4 is set when readStatus sees a mode frame; the session then moves to 2 and posts
        // a ReadyEvent without talking to the device.
        if (this.state.get() == 4) {
            this.state.set(2);
            StateHolder.getInstance().active = true;
            ReadyEvent idleEvent = new ReadyEvent();
            this.listener.dispatch(idleEvent);
        } else {
            this.previousStatus = this.currentStatus;
            // State 2 means the session has already ended, so a repeated call only syncs
            // previousStatus and returns.
            if (this.state.get() == 2) {
                return;
            }
            this.state.set(2);
            synchronized (this.handshakeLock) {
                try {
                    DeviceUtils.handshakeQuietly(outputStream, inputStream);
                } catch (ProtocolException ex) {
                    int errorCode = ex.code;
                    // Only error code 1280 is reported; other protocol errors and all other
                    // exceptions are dropped, so the transmit and the ReadyEvent still follow.
                    if (errorCode == 1280) {
                        this.reportError(ex);
                    }
                } catch (Exception e) {
                }
                this.state.set(2);
                try {
                    this.transmit();
                } catch (Exception e) {
                }
                ReadyEvent idleEvent = new ReadyEvent();
                this.listener.dispatch(idleEvent);
                StateHolder.getInstance().active = true;
            }
        }
    }

    @Override
    public final void runWith(ViewAdapter viewAdapter, InputStream inputStream, OutputStream outputStream) {
        // Only previousStatus is zeroed here; currentStatus keeps its value.
        this.previousStatus = 0;
        super.runWith(viewAdapter, inputStream, outputStream);
    }

    // Reads the two bytes that follow the frame header as a big-endian status value
    public int parseStatus(final byte[] buffer) {
        // If the header starts at index 3, the status is buffer[8] + buffer[7] * 256, so bytes
        // 0x01 and 0x2C give 300; the pos + 5 bound makes sure both bytes exist, and a missing
        // header or a short frame gives -1.
        final int pos = this.indexOf(buffer, PluginUtils.commandBytesX, buffer.length);
        if (pos != -1 && pos + 5 < buffer.length) {
            return (buffer[pos + 5] & 0xFF) + (buffer[pos + 4] & 0xFF) * 256;
        }
        return -1;
    }

    public int indexOf(final byte[] outer, final byte[] inner, final int outerLength) {
        // Finds the first index of inner within outer up to outerLength, clamped to outer.length;
        // either array being empty gives -1.
        if (outer.length == 0 || inner.length == 0) {
            return -1;
        }
        int limit = outerLength;
        if (limit > outer.length) {
            limit = outer.length;
        }
        for (int i = 0; i < limit; i++) {
            if (outer[i] != inner[0]) {
                continue;
            }
            // A match must end within the window.
            if (i + inner.length > limit) {
                continue;
            }
            int j = 1;
            // With outer {1,2,1,3} and inner {1,3}, index 0 fails at j = 1 and index 2 matches, so
            // 2 is returned.
            while (j < inner.length && outer[i + j] == inner[j]) {
                j++;
            }
            if (j == inner.length) {
                return i;
            }
        }
        return -1;
    }

    // Sends the connect command up to twice, then polls the ready command until the printer reports ready
    public boolean handshake(final OutputStream outputStream, final InputStream inputStream) {
        final byte[] readyReply = PluginUtils.commandBytesV;
        final byte[] connectReply = PluginUtils.commandBytesW;
        // There are at most two connect attempts; a matching connect reply only ends them early,
        // and the ready polling below runs either way.
        for (int i = 0; i < 2; i++) {
            byte[] array = new byte[30];
            try {
                DeviceUtils.readUntilAck(outputStream, inputStream, array, PluginUtils.commandBytesQ, connectReply);
            } catch (IOException ex) {
                ex.getMessage();
                ex.printStackTrace();
                // A failed read nulls the buffer, so the reply checks for this attempt are
                // skipped.
                array = null;
            }
            if (array != null) {
                final int errorIndex = this.indexOf(array, PluginUtils.commandBytesX, array.length);
                // A reply with the commandBytesX header followed by the fixed three-byte error
                // prefix aborts the handshake by throwing.
                if (errorIndex != -1 && array[errorIndex] == 85 && array[errorIndex + 1] == 85 && array[errorIndex + 2] == -32) {
                    throw null;
                }
                final int connectIndex = this.indexOf(array, connectReply, array.length);
                if (connectIndex != -1) {
                    try {
                        // The catch covers reads past the end of the 30-byte buffer when the match
                        // sits near its end.
                        if (array[connectIndex] == 85 && array[connectIndex + 1] == 85 && array[connectIndex + 2] == -48 && array[connectIndex + 4] == 1) {
                            break;
                        }
                    } catch (Exception ex2) {
                    }
                }
            }
        }
        // Makes up to 100 polls with a 100 ms sleep before each, at least 10 seconds of waiting in
        // total.
        for (int j = 0; j < 100; ++j) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                // The interruption is rethrown unchanged through sneakyThrow, since this method
                // declares no checked exceptions.
                throw sneakyThrow(ex);
            }
            byte[] readyBuffer = new byte[30];
            try {
                DeviceUtils.readUntilAck(outputStream, inputStream, readyBuffer, PluginUtils.commandBytesN, readyReply);
            } catch (IOException ex3) {
                ex3.printStackTrace();
                ex3.getMessage();
                readyBuffer = null;
            }
            if (readyBuffer != null) {
                final int errorIndex = this.indexOf(readyBuffer, PluginUtils.commandBytesX, readyBuffer.length);
                if (errorIndex != -1 && readyBuffer[errorIndex] == 85 && readyBuffer[errorIndex + 1] == 85 && readyBuffer[errorIndex + 2] == -32) {
                    throw null;
                }
                final int readyIndex = this.indexOf(readyBuffer, readyReply, readyBuffer.length);
                if (readyIndex != -1 && readyBuffer[readyIndex] == 85 && readyBuffer[readyIndex + 1] == 85 && readyBuffer[readyIndex + 2] == -12 && readyBuffer[readyIndex + 4] == 1) {
                    return true;
                }
            }
        }
        // Unless the state is already 4, a timeout is reported as a PrintErrorEvent with code
        // 0x1600 and the current state as subCode; when called from tryRun that state is 3.
        if (this.state.get() != 4) {
            final PrintErrorEvent statusMessage = new PrintErrorEvent();
            statusMessage.code = 0x1600;
            statusMessage.subCode = this.state.get();
            this.listener.dispatch(statusMessage);
        }
        return false;
    }

    // Polls the input until a status frame arrives; -1 when stopped or when the status is already ahead
    public final int readStatus(final InputStream inputStream) throws IOException {
        int limit = 0;
        while (true) {
            if (this.state.get() == 4) {
                return -1;
            }
            int currentStatus = this.currentStatus;
            int previousStatus = this.previousStatus;
            // With currentStatus 5 and previousStatus 4, the call returns -1 at once; after run
            // copies 5 into previousStatus, polling resumes.
            if (currentStatus > 0 && currentStatus > previousStatus) {
                return -1;
            }
            try {
                inputStream.available();
                // The limit is checked before each sleep, so the 101st pass throws 0x160c after
                // 100 waits of 100 ms, about 10 seconds.
                if (++limit > 100) {
                    throw new ProtocolException(0x160c);
                }
                Thread.sleep(100L);
                try {
                    final int availableCount = inputStream.available();
                    final byte[] array = new byte[availableCount];
                    DeviceUtils.readAvailable(inputStream, array, 0, availableCount);
                    // Mode frames 1 to 8 are checked before any status; a match sets state 4 and
                    // throws p << 8, so frame 3 gives 0x300.
                    for (int p = 1; p <= 8; p++) {
                        if (RfidPrinterBase.containsSequence(array, DeviceUtils.buildModeFrame(p))) {
                            this.state.set(4);
                            throw new ProtocolException(p << 8);
                        }
                    }
                    final int status = this.parseStatus(array);
                    if (status < 0) {
                        // Input without a status frame is discarded and the loop polls again.
                        continue;
                    }
                    this.currentStatus = status;
                    return status;
                } catch (IOException ex) {
                    throw new ProtocolException(0x1600);
                }
            } catch (InterruptedException ex2) {
                throw new ProtocolException(0x1600);
            }
        }
    }

    /**
     * Lets callers that cannot handle IOException use readStatus, reporting that exception as
     * ProtocolException 0x1600.
     */
    public int readStatusSafe(final InputStream inputStream) {
        try {
            return this.readStatus(inputStream);
        } catch (IOException ex) {
            throw new ProtocolException(0x1600);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast lets a checked Throwable escape undeclared, and the RuntimeException
        // return type lets a caller write throw sneakyThrow(...) so its branch ends in a throw.
        throw (T) thrown;
    }
}
