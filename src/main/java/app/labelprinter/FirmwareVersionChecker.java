/*
 * Pipe handler that checks a firmware number and a level field before sending device commands.
 * writeChunk range-checks its value against the firmware, writeAll needs level 2 or more, and
 * flush does no I/O and returns 0.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.pipe.PipeHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public final class FirmwareVersionChecker implements PipeHandler {
    public int level;

    static {
        HashSet<String> mGoodRange = new HashSet<>();
        HashSet<String> mWarnRange = new HashSet<>();

        mGoodRange.add("3.28");
        mGoodRange.add("3.29");
        mWarnRange.add("3.62");
        mWarnRange.add("3.63");
        mWarnRange.add("3.64");
    }

    @Override
    public final int writeChunk(String raw, int delay, OutputStream output, InputStream input) {
        // Values above 3 return -3 before raw is parsed, so raw is parsed only for values up to 3.
        if (delay > 3) return -3;
        // Version 3.0 and newer accepts values down to -2, older ones only from 1
        if (Double.parseDouble(raw) >= 3) {
            if (delay >= -2) {
                return DeviceUtils.sendCommandCode(delay, input, output);
            }
        } else {
            if (delay >= 1) {
                return DeviceUtils.sendCommandCode(delay, input, output);
            }
        }
        return -3;
    }

    @Override
    public final int writeAll(String raw, OutputStream output, InputStream input) {
        if (level >= 2) {
            // Besides returning the command result, this sets the shared active flag. Levels below
            // 2 send nothing.
            int retv = DeviceUtils.sendSimpleCommand(3, input, output);
            StateHolder.getInstance().active = true;
            return retv;
        }
        return -3;
    }

    @Override
    public final int flush(OutputStream o, InputStream i) {
        return 0;
    }
}
