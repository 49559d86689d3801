/*
 * ProtocolHandler that passes both constructor ints straight to its parent and overrides only
 * writeAll.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.labelprint.ProtocolHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every writeAll sends simple command 3, whatever the type argument.
 */
public final class ScanCommandAlpha extends ProtocolHandler {
    public ScanCommandAlpha(int i, int i2) {
        super(i, i2);
    }

    @Override
    public final int writeAll(String type, OutputStream outputStream, InputStream inputStream) {
        // Returns whatever sendSimpleCommand returns, with the InputStream passed before the
        // OutputStream.
        return DeviceUtils.sendSimpleCommand(3, inputStream, outputStream);
    }
}
