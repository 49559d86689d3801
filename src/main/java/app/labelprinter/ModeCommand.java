/*
 * Reads RFID status and media info over a stream pair. The mode only matters in readMap, where
 * mode 0 first checks RFID support. readStream runs the same steps for every mode.
 */
package app.labelprinter;

import app.pipe.OutputBuffer;
import printer.BluetoothPrinterConnection;
import app.device.DeviceUtils;
import app.labelprinter.model.PrinterInfo;
import app.resources.RfidPrinterBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ModeCommand extends ResponseReader {
    public final int mode;

    public ModeCommand(int mode) {
        // The superclass always receives 0, whatever the mode.
        super(0);
        this.mode = mode;
    }

    @Override
    public final HashMap readMap(OutputStream output, InputStream input, String firmware) {
        switch (this.mode) {
            case 0:
                // Mode 0 only reads the RFID status when it is enabled
                if (!BluetoothPrinterConnection.printerState.isSupportRfid)
                    return RfidPrinterBase.createRfidDefaults(false);
                // The bytes of the buffer returned after waiting are parsed as RFID status.
                OutputBuffer st = DeviceUtils.waitForIdle(output, input);
                return RfidPrinterBase.parseRfidStatusA(st.bytes);
            default:
                // Non-zero modes poll without checking RFID support.
                st = DeviceUtils.waitForIdle(output, input);
                return RfidPrinterBase.parseRfidStatusA(st.bytes);
        }
    }

    @Override
    public final PrinterInfo readStream(OutputStream output, InputStream input) {
        switch (this.mode) {
            case 0:
                PrinterInfo info = new PrinterInfo();
                OutputBuffer out = DeviceUtils.queryStatus(output, input);
                // A non-zero status is stored in an otherwise empty PrinterInfo instead of parsing
                // bytes. Status 0 means the bytes are parsed.
                if (out.status != 0) {
                    info.isSupportGetPrinterInfo = out.status;
                    return info;
                }
                return RfidPrinterBase.parseMediaInfo(out.bytes);
            default:
                PrinterInfo info2 = new PrinterInfo();
                OutputBuffer out2 = DeviceUtils.queryStatus(output, input);
                if (out2.status != 0) {
                    info2.isSupportGetPrinterInfo = out2.status;
                    return info2;
                }
                return RfidPrinterBase.parseMediaInfo(out2.bytes);
        }
    }
}
