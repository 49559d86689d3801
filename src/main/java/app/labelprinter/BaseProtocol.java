/*
 * Reads 100-byte status blocks, reports error frames through reportError as ProtocolException, and
 * counts checks that bring no new values, ending the session with error 5644 once that count
 * passes timeoutMs. sendConfig sends one configuration frame and moves the shared state to 1.
 * processResponse counts misses only in state 1 and skips states 0, 3 and 4 entirely.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.device.DeviceErrors;
import app.permissions.PluginUtils;
import app.protocol.ProtocolException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Session variant that adds connection setup and response monitoring.
 */
public abstract class BaseProtocol extends SettingsSession {

    public float speed = 8f;

    @Override
    public final float getDensity() {
        return speed;
    }

    /** Reads a status block, reports device errors and counts reads without a valid frame. */
    @Override
    public void processResponse() {
        if (state.get() == 0 || state.get() == 3 || state.get() == 4) return;

        byte[] buf = DeviceUtils.readConfigBlock(output, input);
        // A block of 100 zero bytes is a silent read; five in a row report error 5632, and any
        // other block restarts the run.
        if (Arrays.equals(buf, new byte[100])) {
            unchangedCount++;
            if (unchangedCount >= 5) {
                reportError(new ProtocolException(5632));
                return;
            }
        } else {
            unchangedCount = 0;
        }

        if (state.get() == 0 || state.get() == 3 || state.get() == 4) return;

        int idxA = DeviceUtils.indexOfBytes(buf, PluginUtils.commandBytesA0);
        if (idxA != -1) {
            try {
                // Frame A starts 85, 85, -77; byte 3 is a length li, and bytes 5+li and 6+li must
                // both be -86, so li of 4 puts the tail at 9 and 10. Reads past the block throw
                // IndexOutOfBoundsException, which the catch swallows before frame B is tried.
                if (buf[idxA] == 85 && buf[idxA + 1] == 85 && buf[idxA + 2] == -77) {
                    int li = buf[idxA + 3];
                    if (buf[(idxA + 5) + li] == -86 && buf[idxA + 6 + li] == -86) {
                        if (100 >= idxA + 8) {
                            // Offsets 8 and 9 form a big-endian unsigned value, so bytes 0x01 and
                            // 0x2C give 256 + 44 = 300.
                            signalStrength = (buf[idxA + 8] & 0xFF) << 8;
                            signalStrength += buf[idxA + 9] & 0xFF;
                        }
                        if (100 >= idxA + 6) {
                            int a = (buf[idxA + 4] << 8) + (buf[idxA + 5] & 0xFF);
                            int b = buf[idxA + 6] & 0xFF;
                            // A new value at offset 6, or a new pair at offsets 4 and 5, resets
                            // errorCount, so only checks without any change add up toward the
                            // timeout.
                            if (b != lastStatus) { lastStatus = b; errorCount = 0; }
                            if (a != lastValue) { errorCount = 0; lastValue = a; }
                        }
                        if (100 >= idxA + 11) statusCode = buf[idxA + 11];
                        if (100 >= idxA + 10 && buf[idxA + 10] > 0) {
                            int code = DeviceErrors.toErrorCode(buf[idxA + 10]);
                            reportError(new ProtocolException(code != 0 ? code : 65280));
                            return;
                        }
                    } else {
                        // a frame with a broken tail counts as a miss and ends this check
                        if (state.get() == 1) {
                            errorCount++;
                        }
                        return;
                    }
                }
            } catch (IndexOutOfBoundsException ignored) { }
        }

        int idxB = DeviceUtils.indexOfBytes(buf, PluginUtils.commandBytesD0);
        if (idxB != -1
                && 100 > idxB + 4
                && buf[idxB] == 85
                && buf[idxB + 1] == 85
                && buf[idxB + 2] == -37) {
            int code = DeviceErrors.toErrorCode(buf[idxB + 4]);
            reportError(new ProtocolException(code != 0 ? code : 65280));
            return;
        }

        // A valid frame A without an error also reaches this point, so in state 1 each check
        // counts until a new value resets errorCount.
        if (state.get() == 1) {
            errorCount++;
        }
        if (errorCount > timeoutMs) {
            throw new ProtocolException(5644);
        }
    }

    /** Sends the configuration frame unless already in state 1, then enters state 1. */
    @Override
    public final void sendConfig() {
        if (state.get() != 1) {
            OutputStream out = output;
            InputStream in = input;
            int speedVal = sessionMode;
            int densityVal = delay;

            synchronized (DeviceUtils.ioLock) {
                byte[] scratch = new byte[30];
                try {
                    // lets the IOException handler below compile; the call does not declare it
                    if (false) {
                        throw (IOException) null;
                    }
                    byte hi = (byte) (speedVal / 256);
                    byte mid = (byte) (speedVal % 256);
                    // Bytes 4 and 5 carry sessionMode big-endian, byte 10 carries delay, and byte
                    // 13 is the XOR of bytes 2 to 12, since 1 ^ 9 is the 8 shown. For sessionMode
                    // 300 and delay 3 that gives 1, 44 and 1 ^ 8 ^ 44 ^ 3 = 38.
                    DeviceUtils.waitForAckOrThrow(
                            out, in, scratch,
                            new byte[]{85, 85, 1, 9,
                                    hi, mid, 0, 0, 0, 0,
                                    (byte) densityVal, 0, 0,
                                    (byte) (hi ^ 8 ^ mid ^ densityVal),
                                    -86, -86},
                            PluginUtils.commandBytesBigK);
                } catch (IOException e) {
                    throw new ProtocolException(5888);
                }
            }
        }
        state.set(1);
    }

    @Override
    public void onIdle() { }
}
