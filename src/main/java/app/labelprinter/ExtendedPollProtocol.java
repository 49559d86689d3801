/*
 * Polls a device once per call by reading a configuration block and turns the result into session
 * state or errors. A status frame, found by commandBytesA0, updates signal strength, status, value
 * and status code. If no usable error byte ends the poll, an error frame, found by commandBytesD0,
 * is reported through reportError. errorCount rises by one on each poll in state 1 and goes back
 * to zero only when the status or value changes, so it acts as a stall counter checked against
 * timeoutMs.
 */
package app.labelprinter;

import app.device.DeviceErrors;
import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.protocol.ProtocolException;
import java.util.Arrays;

public final class ExtendedPollProtocol extends BaseSession {
    public static ExtendedPollProtocol activeInstance;

    @Override
    public final float getDensity() {
        // Fixed at 11.81 dots per mm whatever the head; ConfigurationHolder uses the same figure
        // for heads of 300 dpi and above.
        return 11.81f;
    }

    @Override
    public final synchronized void processResponse() {
        // States 0, 3 and 4 make the poll a no-op; because the method is synchronized, two polls
        // never run on the streams at once.
        if (this.state.get() != 0 && this.state.get() != 3 && this.state.get() != 4) {
            this.state.get();
            byte[] readConfigBlock = DeviceUtils.readConfigBlock(this.output, this.input);
            // An all-zero block counts as no answer: the fifth in a row reports error 5632 and
            // ends the poll, and any non-zero block resets the count.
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
            // The state is checked again because it may have changed while the block was being
            // read.
            if (this.state.get() == 0 || this.state.get() == 3 || this.state.get() == 4) {
                return;
            }
            int indexOfBytes = DeviceUtils.indexOfBytes(readConfigBlock, PluginUtils.commandBytesA0);
            statusFrame:
            if (indexOfBytes != -1) {
                try {
                    // The frame must start with two bytes of 85 and a type byte of -77, followed
                    // by a length byte.
                    if (readConfigBlock[indexOfBytes] == 85 && readConfigBlock[indexOfBytes + 1] == 85) {
                        if (readConfigBlock[indexOfBytes + 2] == -77) {
                            // the length byte at offset 3 locates the 0xAA 0xAA trailer
                            int trailerIndex = readConfigBlock[indexOfBytes + 3] + indexOfBytes + 6;
                            // For a frame at index 10 with a length byte of 4, trailerIndex is 10
                            // + 4 + 6 = 20, so bytes 19 and 20 must both be -86.
                            if (readConfigBlock[trailerIndex - 1] == -86) {
                                if (readConfigBlock[trailerIndex] == -86) {
                                    int highIndex = indexOfBytes + 8;
                                    int lowIndex = indexOfBytes + 9;
                                    // Each field is read only when its index is within the bound;
                                    // reads that still overrun are swallowed by the catch below
                                    // and fall through to the error-frame search.
                                    if (100 >= highIndex) {
                                        // Big-endian across offsets 8 and 9, for example a high
                                        // byte of 1 and a low byte of 44 give 256 + 44 = 300.
                                        this.signalStrength = (readConfigBlock[highIndex] & 0xff) << 8;
                                        this.signalStrength = (readConfigBlock[lowIndex] & 0xff) + this.signalStrength;
                                    }
                                    int statusIndex = indexOfBytes + 6;
                                    if (100 >= statusIndex) {
                                        // Offset 4 is taken as a signed high byte and offset 5 as
                                        // an unsigned low byte.
                                        int value = (readConfigBlock[indexOfBytes + 5] & 0xff) + (readConfigBlock[indexOfBytes + 4] << 8);
                                        int status = readConfigBlock[statusIndex] & 0xff;
                                        // A change in status or value counts as progress, so the
                                        // stall counter restarts.
                                        if (status != this.lastStatus) {
                                            this.lastStatus = status;
                                            this.errorCount = 0;
                                        }
                                        if (this.lastValue != value) {
                                            this.errorCount = 0;
                                            this.lastValue = value;
                                        }
                                    }
                                    int codeIndex = indexOfBytes + 11;
                                    if (100 >= codeIndex) {
                                        this.statusCode = readConfigBlock[codeIndex];
                                    }
                                    int errorIndex = indexOfBytes + 10;
                                    if (100 >= errorIndex) {
                                        byte errorByte = readConfigBlock[errorIndex];
                                        // A positive error byte ends the poll with the mapped
                                        // error, and a mapping of 0 falls back to 65280.
                                        if (errorByte > 0) {
                                            int errorCode = DeviceErrors.toErrorCode(errorByte);
                                            reportError(new ProtocolException(errorCode == 0 ? 65280 : errorCode));
                                            return;
                                        }
                                    }
                                    // Even a valid status frame continues to the error-frame
                                    // search and the stall counting below.
                                    break statusFrame;
                                }
                            }
                            // A correct header with a bad trailer counts as a stalled poll and
                            // returns without searching for an error frame.
                            if (this.state.get() == 1) {
                                this.errorCount++;
                            }
                            return;
                        }
                    }
                } catch (IndexOutOfBoundsException ignored) {
                }
            }
            int errorFrameIndex = DeviceUtils.indexOfBytes(readConfigBlock, PluginUtils.commandBytesD0);
            if (errorFrameIndex != -1) {
                int errorCodeIndex = errorFrameIndex + 4;
                // An error frame is two bytes of 85 and a type of -37, with the code at offset 4.
                if (100 > errorCodeIndex && readConfigBlock[errorFrameIndex] == 85 && readConfigBlock[errorFrameIndex + 1] == 85) {
                    if (readConfigBlock[errorFrameIndex + 2] == -37) {
                        int errorCode = DeviceErrors.toErrorCode(readConfigBlock[errorCodeIndex]);
                        if (errorCode == 0) {
                            errorCode = 65280;
                        }
                        reportError(new ProtocolException(errorCode));
                        return;
                    }
                }
            }
            if (this.state.get() == 1) {
                this.errorCount++;
            }
            // The test is strictly greater, so with timeoutMs at 3 the fourth unchanged poll
            // throws 5644 straight to the caller instead of going through reportError.
            if (this.errorCount > this.timeoutMs) {
                throw new ProtocolException(5644);
            }
        }
    }

    @Override
    public final void onIdle() {
    }
}
