/*
 * Runs a two-phase serial handshake and decodes its replies. The first phase makes up to two reads
 * waiting for a start frame, 0x55 0x55 0xD0 with 1 at offset 4; the second polls up to 100 times,
 * 100 ms apart, for a status frame, 0x55 0x55 0xF4 with 1 at offset 4, returning true on the first
 * one. A 0x55 0x55 0xE0 error frame in either phase aborts. tryRun wraps this under handshakeLock,
 * turning any exception into 5632 and always clearing the status fields and flushing input.
 */
package app.labelprinter;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.protocol.ProtocolException;
import app.labelprinter.model.PrintErrorEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialHandshake extends StatusProtocol {
    public static SerialHandshake instance13;

    @Override
    public final float getDensity() {
        return 8.0f;
    }

    @Override
    public final boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        try {
            synchronized (this.handshakeLock) {
                // State 3 is set first, so a failed handshake reports subcode 3 unless another
                // thread has changed the state.
                this.state.set(3);
                boolean connected;
                try {
                    connected = handshake(outputStream, inputStream);
                } catch (Exception e) {
                    // Any exception from handshake, including the NullPointerException raised when
                    // an error frame is seen and an interrupted sleep, becomes ProtocolException
                    // 5632.
                    throw new ProtocolException(5632);
                }
                this.previousStatus = 0;
                this.currentStatus = 0;
                return connected;
            }
        } finally {
            // The finally block runs after a normal return and after the 5632 exception, so the
            // shared active flag is set and both status fields end at 0 either way.
            DeviceErrors.flushInput(new byte[0]);
            StateHolder.getInstance().active = true;
            this.previousStatus = 0;
            this.currentStatus = 0;
        }
    }

    @Override
    public final boolean handshake(OutputStream outputStream, InputStream inputStream) {
        byte[] statusCommand = PluginUtils.commandBytesV;
        byte[] startCommand = PluginUtils.commandBytesW;
        byte[] errorHeader = PluginUtils.commandBytesX;
        // Success only breaks this loop; after two failed attempts control still falls through to
        // the polling phase, so the first phase never fails the handshake by itself.
        for (int attempt = 0; attempt < 2; attempt++) {
            // A fresh 30-byte buffer per attempt keeps bytes from an earlier reply from matching.
            byte[] response = new byte[30];
            try {
                // An IOException discards this reply, but the attempt still counts toward the
                // limit of 2.
                DeviceUtils.readUntilAck(outputStream, inputStream, response, PluginUtils.commandBytesQ, startCommand);
            } catch (IOException e) {
                String message = e.getMessage();
                e.printStackTrace();
                response = null;
            }
            if (response != null) {
                int errorIndex = indexOf(response, errorHeader, response.length);
                if (errorIndex != -1 && response[errorIndex] == 85 && response[errorIndex + 1] == 85) {
                    // an error frame (0x55 0x55 0xE0) aborts the handshake
                    if (response[errorIndex + 2] == -32) {
                        throw null;
                    }
                }
                int startIndex = indexOf(response, startCommand, response.length);
                if (startIndex != -1) {
                    try {
                        // Offsets up to +4 can run past the 30-byte buffer when the match sits
                        // near its end. The catch treats that as no match.
                        if (response[startIndex] == 85 && response[startIndex + 1] == 85 && response[startIndex + 2] == -48) {
                            if (response[startIndex + 4] == 1) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Up to 100 polls with a 100 ms sleep before each, so about 10 seconds plus read time
        // before giving up.
        for (int poll = 0; poll < 100; poll++) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // The InterruptedException is rethrown unchecked; tryRun turns it into 5632.
                throw rethrowUnchecked(e);
            }
            byte[] response = new byte[30];
            try {
                DeviceUtils.readUntilAck(outputStream, inputStream, response, PluginUtils.commandBytesN, statusCommand);
            } catch (IOException e) {
                e.printStackTrace();
                String message = e.getMessage();
                response = null;
            }
            if (response != null) {
                int errorIndex = indexOf(response, errorHeader, response.length);
                if (errorIndex != -1 && response[errorIndex] == 85 && response[errorIndex + 1] == 85) {
                    if (response[errorIndex + 2] == -32) {
                        throw null;
                    }
                }
                int statusIndex = indexOf(response, statusCommand, response.length);
                if (statusIndex != -1 && response[statusIndex] == 85 && response[statusIndex + 1] == 85
                        && response[statusIndex + 2] == -12) {
                    if (response[statusIndex + 4] == 1) {
                        // When called through tryRun, its finally then resets the status fields
                        // after this return.
                        return true;
                    }
                }
            }
        }
        // Reaching here means no ready frame arrived during the polls. Error 5632 is reported with
        // the current state as subcode, unless the state is 4.
        if (this.state.get() != 4) {
            PrintErrorEvent printErrorEvent = new PrintErrorEvent();
            printErrorEvent.code = 5632;
            printErrorEvent.subCode = this.state.get();
            this.listener.dispatch(printErrorEvent);
        }
        return false;
    }

    @Override
    public final int parseStatus(byte[] data) {
        // Returns the big-endian value at offsets 4 and 5 after the error header, for example 0x01
        // 0x02 gives 258; -1 when the header is absent or offset 5 is past the end.
        int index = indexOf(data, PluginUtils.commandBytesX, data.length);
        if (index != -1) {
            int lowIndex = index + 5;
            if (lowIndex < data.length) {
                return (data[index + 4] & 0xff) * 256 + (data[lowIndex] & 0xff);
            }
        }
        return -1;
    }

    @Override
    public final int indexOf(byte[] data, byte[] pattern, int limit) {
        // The search window is the first limit bytes, capped at the array length.
        int end = Math.min(limit, data.length);
        int length = pattern.length;
        // An empty pattern or empty data yields -1.
        if (!(length == 0 || pattern.length == 0 || data.length == 0)) {
            for (int start = 0; start < end; start++) {
                // start + pattern.length <= end keeps the inner comparison inside the window, and
                // matched starts at 1 because byte 0 was already compared. For example, data 55 55
                // D0 with pattern 55 D0 fails at start 0 and returns 1.
                if (data[start] == pattern[0] && start + pattern.length <= end) {
                    int matched = 1;
                    while (true) {
                        if (matched >= pattern.length) {
                            break;
                        } else if (data[start + matched] != pattern[matched]) {
                            break;
                        } else {
                            matched++;
                        }
                    }
                    if (matched == pattern.length) {
                        return start;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public final void onStatus(int status) {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }
}
