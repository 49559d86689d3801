/*
 * SecondarySession that passes its one constructor int to its parent and overrides only writeAll.
 */
package app.labelprinter;

import app.device.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Like ScanCommandAlpha, sends simple command 3 whatever the type argument.
 */
public final class ScanCommandBeta extends SecondarySession {
    public ScanCommandBeta(int i) {
        super(i);
    }

    @Override
    public final int writeAll(String type, OutputStream inputStream, InputStream outputStream) {
        // The parameter names are swapped relative to their types, so this still passes the
        // InputStream first.
        return DeviceUtils.sendSimpleCommand(3, outputStream, inputStream);
    }
}
