/*
 * Final command writer with the same checks as ProtocolCommand: codes outside -2 to 3 and levels
 * below 2 return -3 without any I/O.
 */
package app.labelprinter;

import app.device.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;

public final class ProtocolV2Command extends VersionCompatibility{

        public ProtocolV2Command(int version){
            super(version);
        }

        @Override
        public final int writeChunk(String serial, int command, OutputStream writer, InputStream reader) {
            if (command < -2 || command > 3) {
                return -3;
            }
            // DeviceUtils takes the reader before the writer, the reverse of this method's
            // parameter order.
            return DeviceUtils.sendCommandCode(command, reader, writer);
        }

        @Override
        public final int writeAll(String serial, OutputStream writer, InputStream reader) {
            if (this.level < 2) {
                return -3;
            }
            // Only level 2 or above reaches the device; the reply code from sendSimpleCommand is
            // returned unchanged.
            return DeviceUtils.sendSimpleCommand(3, reader, writer);
        }
}
