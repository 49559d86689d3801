/*
 * Reads device status through an alternative request path whenever compressionLimit is nonzero. On
 * that path processResponse skips inactive sessions, sends a fixed 9-byte read request under the
 * shared I/O lock, then parses the reply like the config-block decoder but with each field three
 * bytes further on: value at 7 and 8, status at 9, signal at 11 and 12, error byte at 13,
 * statusCode at 14. The all-zero reply counter, the D0 error frame and the errorCount timeout
 * against timeoutMs follow the same rules. runWith passes its arguments to BaseProtocol unchanged.
 */
package app.labelprinter;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import app.protocol.ProtocolException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;

/**
 * With compressionLimit at 0, every call defers to BaseProtocol. Otherwise it sends its own read
 * request and parses a reply headed 85,85,-120.
 */
public final class FrameReader extends BaseProtocol {
    public static FrameReader instance;

    /**
     * Only whether it is zero is ever read here; its magnitude plays no part.
     */
    public long compressionLimit;

    @Override
    public final void onIdle() {
        // With a nonzero compressionLimit, idle does nothing at all.
        if (this.compressionLimit == 0) {
            super.onIdle();
        }
    }

    @Override
    public final void processResponse() {
        if (this.compressionLimit == 0) {
            super.processResponse();
            return;
        }
        // An inactive session skips the exchange entirely, sending nothing.
        if (!isInactive()) {
            OutputStream outputStream = this.output;
            InputStream inputStream = this.input;
            byte[] response = new byte[100];
            byte[] marker = PluginUtils.commandBytesB0;
            int length = 0 / 256;
            byte lengthHigh = (byte) length;
            int remainder = 0 % 256;
            byte lengthLow = (byte) remainder;
            // Request layout: header 85,85, command -119, 2, a zero length split into high and low
            // bytes, a checksum, then trailer -86,-86. With both length bytes 0 the checksum is
            // 0^139^0 = 139, stored as byte -117.
            byte[] request = {85, 85, -119, 2, lengthHigh, lengthLow, (byte) ((((byte) length) ^ 139) ^ ((byte) remainder)), -86, -86};
            try {
                // keeps the IOException handler below valid
                if (false) {
                    throw (IOException) null;
                }
                // Holding DeviceUtils.ioLock keeps this write-and-read from interleaving with
                // other holders of the lock; readUntilMatch fills response given the request and
                // the B0 marker.
                synchronized (DeviceUtils.ioLock) {
                    DeviceUtils.readUntilMatch(outputStream, inputStream, response, request, marker);
                }
            } catch (IOException e) {
                // A failed exchange is only printed; response keeps whatever was written before
                // the failure, and if that is still all zeros it counts as an empty reply below.
                e.getMessage();
                e.printStackTrace();
            }
            // Five all-zero replies in a row report 5632; a non-zero reply resets the count.
            if (Arrays.equals(response, new byte[response.length])) {
                int unchanged = this.unchangedCount + 1;
                this.unchangedCount = unchanged;
                if (unchanged >= 5) {
                    reportError(new ProtocolException(5632));
                    return;
                }
            } else {
                this.unchangedCount = 0;
            }
            // Rechecked after the exchange so a state change during the I/O stops parsing.
            if (isInactive()) {
                return;
            }
            int indexOfBytes = DeviceUtils.indexOfBytes(response, PluginUtils.commandBytesB0);
            if (indexOfBytes != -1) {
                // Reads past the reply's end are swallowed so the D0 error scan still runs.
                try {
                    // Reply header is 85,85,-120, one above the -119 command sent.
                    if (response[indexOfBytes] == 85 && response[indexOfBytes + 1] == 85 && response[indexOfBytes + 2] == -120) {
                        // the byte after the header locates the two closing -86 bytes
                        int trailerOffset = response[indexOfBytes + 3] + indexOfBytes;
                        if (response[trailerOffset + 5] == -86 && response[trailerOffset + 6] == -86) {
                            if (response.length >= indexOfBytes + 8) {
                                // Big-endian signal strength from bytes 11 and 12, e.g. 0x00,0x64
                                // gives 100.
                                this.signalStrength = ((response[indexOfBytes + 11] & 255) << 8) + (response[indexOfBytes + 12] & 255);
                            }
                            if (response.length >= indexOfBytes + 6) {
                                int value = ((response[indexOfBytes + 7] << 8) + (response[indexOfBytes + 8] & 255));
                                int status = response[indexOfBytes + 9] & 255;
                                // A status or value change clears errorCount, the same progress
                                // rule as the config-block decoder.
                                if (status != this.lastStatus) {
                                    this.lastStatus = status;
                                    this.errorCount = 0;
                                }
                                if (value != this.lastValue) {
                                    this.errorCount = 0;
                                    this.lastValue = value;
                                }
                            }
                            if (response.length >= indexOfBytes + 14) {
                                this.statusCode = response[indexOfBytes + 14];
                            }
                            if (response.length >= indexOfBytes + 13) {
                                byte errorByte = response[indexOfBytes + 13];
                                // A positive error byte is reported, with 65280 used when
                                // toErrorCode yields 0.
                                if (errorByte > 0) {
                                    int code = DeviceErrors.toErrorCode(errorByte);
                                    reportError(new ProtocolException(code == 0 ? 65280 : code));
                                    return;
                                }
                            }
                        } else {
                            // Bad trailer: in state 1 this counts toward the timeout, and the D0
                            // error scan is skipped.
                            if (this.state.get() == 1) {
                                this.errorCount++;
                            }
                            return;
                        }
                    }
                    byte expectedHigh = (byte) (0 / 256);
                    byte expectedLow = (byte) (0 % 256);
                    if (response[indexOfBytes + 4] == expectedHigh && response[indexOfBytes + 5] == expectedLow) {
                        byte payloadByte = response[indexOfBytes + 6];
                    }
                } catch (IndexOutOfBoundsException unused) {
                }
            }
            int errorIndex = DeviceUtils.indexOfBytes(response, PluginUtils.commandBytesD0);
            // Error frame 85,85,-37 at the D0 marker carries its error byte four bytes in.
            if (errorIndex != -1 && response.length > errorIndex + 4 && response[errorIndex] == 85 && response[errorIndex + 1] == 85 && response[errorIndex + 2] == -37) {
                int errorCode = DeviceErrors.toErrorCode(response[errorIndex + 4]);
                reportError(new ProtocolException(errorCode == 0 ? 65280 : errorCode));
                return;
            }
            if (this.state.get() == 1) {
                this.errorCount++;
            }
            // Throws 5644 only once errorCount is strictly greater than timeoutMs.
            if (this.errorCount <= this.timeoutMs) {
                return;
            }
            throw new ProtocolException(5644);
        }
    }

    @Override // app.labelprinter.BaseProtocol
    public final void runWith(ViewAdapter viewAdapter, InputStream inputStream, OutputStream outputStream) {
        super.runWith(viewAdapter, inputStream, outputStream);
    }

    /**
     * False only when the state is outside 0, 3 and 4 and sessionMode is nonzero; every other
     * combination counts as inactive.
     */
    public final boolean isInactive() {
        AtomicInteger state = this.state;
        if (state.get() != 0 && state.get() != 3 && state.get() != 4 && this.sessionMode != 0) {
            return false;
        }
        state.get();
        return true;
    }
}
