/*
 * Version-aware command writer. writeChunk forwards command codes from -2 to 3 to DeviceUtils, and
 * writeAll sends simple command 3 only when level is at least 2.
 */
package app.labelprinter;

import app.device.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolCommand extends VersionCompatibility {

    public ProtocolCommand(int version){
        super(version);
    }
        @Override
        public final int writeChunk(String serial, int command, OutputStream out, InputStream in) {
            // Out-of-range codes such as 4 or -3 return -3 without touching the streams.
            if (command > 3 || command < -2) {
                return -3;
            }
            return DeviceUtils.sendCommandCode(command, in, out);
        }

        @Override
        public int writeAll(String s, OutputStream w, InputStream r) {
            // For example, level 1 returns -3 and nothing is written.
            if (this.level < 2) {
                return -3;
            }
            return DeviceUtils.sendSimpleCommand(3, r, w);
        }

}
