/*
 * Reads one configuration block from the device per call and turns it into session fields or
 * errors. A frame headed 85,85,-77 at the A0 marker updates signalStrength, statusCode, lastStatus
 * and lastValue; a positive error byte in it, or an error frame headed 85,85,-37 at the D0 marker,
 * goes to reportError. Each call in state 1 that reports no error raises errorCount, which a
 * change in lastStatus or lastValue resets, and once it passes timeoutMs the call throws 5644.
 * Five all-zero blocks in a row are reported as 5632.
 */
package app.labelprinter;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import app.protocol.ProtocolException;
import java.util.Arrays;
import app.permissions.PluginUtils;

public final class FrameDecoder extends BaseSession {
    public static FrameDecoder instance;

    @Override
    public final synchronized void processResponse() {
        // No block is read in states 0, 3 or 4.
        if (this.state.get() == 0 || this.state.get() == 3 || this.state.get() == 4) {
            return;
        }
        byte[] readConfigBlock = DeviceUtils.readConfigBlock(this.output, this.input);
        // An all-zero block counts as no reply; the fifth in a row reports 5632, and any non-zero
        // block restarts the count.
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
        // Checked again after the read, so a state change during it stops parsing.
        if (this.state.get() == 0 || this.state.get() == 3 || this.state.get() == 4) {
            return;
        }
        int indexOfBytes = DeviceUtils.indexOfBytes(readConfigBlock, PluginUtils.commandBytesA0);
        if (indexOfBytes != -1) {
            // A frame running past the block's end throws IndexOutOfBoundsException, which is
            // swallowed so the D0 error scan still runs.
            try {
                if (readConfigBlock[indexOfBytes] == 85 && readConfigBlock[indexOfBytes + 1] == 85 && readConfigBlock[indexOfBytes + 2] == -77) {
                    // the byte after the header locates the two closing -86 bytes
                    // The trailer sits after the frame's payload: for a frame at 0 with length 4,
                    // bytes 9 and 10.
                    int trailerOffset = readConfigBlock[indexOfBytes + 3] + indexOfBytes;
                    if (readConfigBlock[trailerOffset + 5] == -86 && readConfigBlock[trailerOffset + 6] == -86) {
                        if (100 >= indexOfBytes + 8) {
                            // Big-endian 16-bit value from bytes 8 and 9 after the marker, e.g.
                            // 0x01,0x2C gives 300.
                            this.signalStrength = ((readConfigBlock[indexOfBytes + 8] & 255) << 8) + (readConfigBlock[indexOfBytes + 9] & 255);
                        }
                        if (100 >= indexOfBytes + 6) {
                            int value = ((readConfigBlock[indexOfBytes + 4] << 8) + (readConfigBlock[indexOfBytes + 5] & 255));
                            int status = readConfigBlock[indexOfBytes + 6] & 255;
                            // A change in either status or value counts as progress and clears
                            // errorCount.
                            if (status != this.lastStatus) {
                                this.lastStatus = status;
                                this.errorCount = 0;
                            }
                            if (value != this.lastValue) {
                                this.errorCount = 0;
                                this.lastValue = value;
                            }
                        }
                        if (100 >= indexOfBytes + 11) {
                            this.statusCode = readConfigBlock[indexOfBytes + 11];
                        }
                        if (100 >= indexOfBytes + 10) {
                            byte errorByte = readConfigBlock[indexOfBytes + 10];
                            // Only a positive error byte is an error; when toErrorCode yields 0
                            // the code 65280 is used instead.
                            if (errorByte > 0) {
                                int code = DeviceErrors.toErrorCode(errorByte);
                                reportError(new ProtocolException(code == 0 ? 65280 : code));
                                return;
                            }
                        }
                    } else {
                        // A header without its trailer counts toward the timeout only in state 1,
                        // and the D0 error scan is skipped.
                        if (this.state.get() == 1) {
                            this.errorCount++;
                        }
                        return;
                    }
                }
            } catch (IndexOutOfBoundsException unused) {
            }
        }
        int errorIndex = DeviceUtils.indexOfBytes(readConfigBlock, PluginUtils.commandBytesD0);
        // Error frame: header 85,85,-37 with its error byte four past the marker, bounds-checked
        // before reading.
        if (errorIndex != -1 && 100 > errorIndex + 4 && readConfigBlock[errorIndex] == 85 && readConfigBlock[errorIndex + 1] == 85 && readConfigBlock[errorIndex + 2] == -37) {
            int errorCode = DeviceErrors.toErrorCode(readConfigBlock[errorIndex + 4]);
            reportError(new ProtocolException(errorCode == 0 ? 65280 : errorCode));
            return;
        }
        if (this.state.get() == 1) {
            this.errorCount++;
        }
        // errorCount must exceed timeoutMs, not just reach it, before 5644 is thrown.
        if (this.errorCount <= this.timeoutMs) {
            return;
        }
        throw new ProtocolException(5644);
    }

    /**
     * Returns the constant 11.81 whatever the device state.
     */
    @Override
    public final float getDensity() {
        return 11.81f;
    }

    /**
     * Idle needs no action for this decoder.
     */
    @Override
    public final void onIdle() {
    }
}
