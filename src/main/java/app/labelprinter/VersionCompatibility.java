/*
 * Implements PipeHandler by sending simple numeric commands, limited by a level fixed at
 * construction and by a version string. writeAll needs level 2 or higher, sends command 3 and then
 * sets the shared active flag. writeChunk accepts codes up to 3. It accepts codes down to -2 for
 * version 3.0 and later, but only codes from 1 for earlier versions. Rejected calls return -3, and
 * flush does nothing but return 0.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.pipe.PipeHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class VersionCompatibility implements PipeHandler {
    public final int level;

    static {
        HashSet set = new HashSet();
        HashSet set2 = new HashSet();
        set.add("3.28");
        set.add("3.29");
        set2.add("3.62");
        set2.add("3.63");
        set2.add("3.64");
    }

    @Override
    public int writeAll(String type, OutputStream outputStream, InputStream inputStream) {
        if (this.level < 2) {
            return -3;
        }
        int code = DeviceUtils.sendSimpleCommand(3, inputStream, outputStream);
        StateHolder.getInstance().active = true;
        return code;
    }

    @Override
    public int flush(OutputStream inputStream, InputStream outputStream) {
        return 0;
    }

    public VersionCompatibility(int i) {
        this.level = i;
    }

    @Override
    public int writeChunk(String deviceType, int dimension, OutputStream outputStream, InputStream inputStream) {
        // For example, version "2.5" with code 0 returns -3, while "3.1" with code 0 sends it. A
        // version string that is not a number makes parseDouble throw NumberFormatException.
        if (dimension <= 3) {
            if (Double.parseDouble(deviceType) >= 3.0d) {
                if (dimension >= -2) {
                    return DeviceUtils.sendCommandCode(dimension, inputStream, outputStream);
                }
            } else if (dimension >= 1) {
                return DeviceUtils.sendCommandCode(dimension, inputStream, outputStream);
            }
        }
        return -3;
    }
}
