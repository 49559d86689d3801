/*
 * Turns printer error replies into SDK error codes by shifting the error byte into bits 8 to 15,
 * so 0 still means no error.
 */
package app.device;

import app.permissions.PluginUtils;

/** Turns the printer's error byte into the SDK's error code: the byte in the high byte, 0 for none. */
public final class DeviceErrors {
    private DeviceErrors() {
    }

    public static int toErrorCode(byte errorByte) {
        // Masking first keeps a byte above 127 positive: 0x80 gives 0x8000 rather than a negative
        // code, and 0x12 gives 0x1200.
        return (errorByte & 0xFF) << 8;
    }

    /** The code of a 55 55 DB 01 error frame in the reply, or 0 when it holds none. */
    public static int checkErrorCode(byte[] response) {
        int index = DeviceUtils.indexOfBytes(response, PluginUtils.commandBytesD0);
        // A marker too close to the end to have an error byte after it counts as no error.
        if (index == -1 || index + 4 >= response.length) {
            return 0;
        }
        return toErrorCode(response[index + 4]);
    }

    /** Input is drained by the callers' reads; nothing is held here. */
    public static void flushInput(byte[] buffer) {
    }
}
