/*
 * A ProtocolHandler whose kinds 0 to 2 replace some writes with fixed device commands; other
 * kinds, such as 3 from SessionFactory, use the superclass.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.labelprint.ProtocolHandler;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialCommand
extends ProtocolHandler {
    public final int kind;

    public SerialCommand(int model, int kind) {
        super(model, 14);
        this.kind = kind;
    }

    /**
     * Kinds 0, 1 and 2 report 0 at once without touching the streams.
     */
    @Override
    public int flush(OutputStream outputStream, InputStream inputStream) {
        switch (this.kind) {
            default: {
                return super.flush(outputStream, inputStream);
            }
            case 0: 
            case 1: 
            case 2: {
                return 0;
            }
        }
    }

    /**
     * Only kind 0 overrides writeAll: it ignores the string and sends simple command 3.
     */
    @Override
    public int writeAll(String string, OutputStream outputStream, InputStream inputStream) {
        switch (this.kind) {
            default: {
                return super.writeAll(string, outputStream, inputStream);
            }
            case 0: 
        }
        return DeviceUtils.sendSimpleCommand(3, inputStream, outputStream);
    }

    /**
     * Kinds 0 to 2 ignore the string and send command code n instead of a chunk.
     */
    @Override
    public int writeChunk(String string, int n, OutputStream outputStream, InputStream inputStream) {
        switch (this.kind) {
            default: {
                return super.writeChunk(string, n, outputStream, inputStream);
            }
            case 0: 
            case 1: 
            case 2: 
        }
        return DeviceUtils.sendCommandCode(n, inputStream, outputStream);
    }
}
