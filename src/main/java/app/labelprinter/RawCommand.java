/*
 * Sends fixed printer commands through DeviceUtils, gated by the level passed to the base
 * constructor and by the range of the requested code. A result of -3 means the request was
 * refused. Neither method sends its string argument.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import java.io.InputStream;
import java.io.OutputStream;

public final class RawCommand
extends VersionCompatibility {
    public RawCommand(int n) {
        super(n);
    }

    @Override
    public final int writeAll(String string, OutputStream outputStream, InputStream inputStream) {
        // Levels below 2 return -3 without sending anything.
        if (this.level < 2) {
            return -3;
        }
        // Level 2 and above always send simple command 3 and return its result unchanged.
        return DeviceUtils.sendSimpleCommand(3, inputStream, outputStream);
    }

    @Override
    public final int writeChunk(String string, int n, OutputStream outputStream, InputStream inputStream) {
        // Only codes from -2 to 3 are sent. Any other code returns -3.
        if (n < -2 || n > 3) {
            return -3;
        }
        return DeviceUtils.sendCommandCode(n, inputStream, outputStream);
    }
}
