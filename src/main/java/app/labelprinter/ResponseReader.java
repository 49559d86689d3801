/*
 * A ProtocolHandler for status reads in which kind 0 runs its own RFID and media queries and every
 * other kind defers to the superclass.
 */
package app.labelprinter;

import app.pipe.OutputBuffer;
import app.device.DeviceUtils;
import app.labelprint.ProtocolHandler;
import app.resources.RfidPrinterBase;
import app.labelprinter.model.PrinterInfo;
import printer.BluetoothPrinterConnection;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ResponseReader
extends ProtocolHandler {
    public final int kind;

    public ResponseReader(int n) {
        super(13);
        this.kind = n;
    }

    @Override
    public HashMap readMap(OutputStream outputStream, InputStream inputStream, String string) {
        switch (this.kind) {
            default: {
                return super.readMap(outputStream, inputStream, string);
            }
            case 0: 
        }
        // When the connected printer's state says RFID is unsupported, defaults come back without
        // any I/O; otherwise it waits for the device to go idle and parses the bytes returned.
        if (!BluetoothPrinterConnection.printerState.isSupportRfid) {
            return RfidPrinterBase.createRfidDefaults(false);
        }
        OutputBuffer outputBuffer = DeviceUtils.waitForIdle(outputStream, inputStream);
        return RfidPrinterBase.parseRfidStatusA(outputBuffer.bytes);
    }

    @Override
    public PrinterInfo readStream(OutputStream outputStream, InputStream inputStream) {
        switch (this.kind) {
            default: {
                return super.readStream(outputStream, inputStream);
            }
            case 0: 
        }
        PrinterInfo printerInfo = new PrinterInfo();
        OutputBuffer outputBuffer = DeviceUtils.queryStatus(outputStream, inputStream);
        int n = outputBuffer.status;
        // A nonzero query status is handed back in isSupportGetPrinterInfo on an otherwise new
        // PrinterInfo; only status 0 leads to parsing the media bytes.
        if (n != 0) {
            printerInfo.isSupportGetPrinterInfo = n;
            return printerInfo;
        }
        return RfidPrinterBase.parseMediaInfo(outputBuffer.bytes);
    }
}
