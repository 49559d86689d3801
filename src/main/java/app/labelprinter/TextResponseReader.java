/*
 * Reads a text value and printer info over a stream pair. readText sends fixed command bytes,
 * extracts the payload of the reply and formats it, and readStream queries status.
 */
package app.labelprinter;

import app.pipe.OutputBuffer;
import app.device.DeviceUtils;
import app.labelprint.ProtocolHandler;
import app.labelprinter.model.PrinterInfo;
import app.permissions.PluginUtils;
import app.resources.RfidPrinterBase;

import java.io.InputStream;
import java.io.OutputStream;

public class TextResponseReader extends ProtocolHandler {
    public TextResponseReader(int printByteCnt) {
        super(printByteCnt);
    }

    @Override
    public final String readText(OutputStream output, InputStream input) {
        byte[] ttype = PluginUtils.commandBytesU;
        byte[] b = DeviceUtils.readCommandReply(output, input, ttype);
        byte[] bitWindow = RfidPrinterBase.extractPayload(b, ttype);
        // A reply with no extractable payload gives the string "-1" instead of null.
        return bitWindow != null ? RfidPrinterBase.formatOptionalWeight(bitWindow, false) : "-1";
    }

    @Override
    public final PrinterInfo readStream(OutputStream output, InputStream input) {
        PrinterInfo info = new PrinterInfo();
        OutputBuffer st = DeviceUtils.queryStatus(output, input);
        // A non-zero status returns an otherwise empty PrinterInfo carrying that status. Status 0
        // parses the bytes.
        if (st.status != 0) {
            info.isSupportGetPrinterInfo = st.status;
            return info;
        }
        return RfidPrinterBase.parseMediaInfo(st.bytes);
    }
}
