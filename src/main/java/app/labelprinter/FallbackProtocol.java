/*
 * A ProtocolCommand whose flush reports -3 without touching either stream, and whose writeAll
 * ignores its text argument and only issues simple command 3 through DeviceUtils.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import java.io.InputStream;
import java.io.OutputStream;

public final class FallbackProtocol extends ProtocolCommand {
    public FallbackProtocol(int type) {
        super(type);
    }

    @Override
    public final int flush(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public final int writeAll(String text, OutputStream outputStream, InputStream inputStream) {
        // Returns the result of simple command 3 unchanged.
        return DeviceUtils.sendSimpleCommand(3, inputStream, outputStream);
    }
}
