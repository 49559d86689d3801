/*
 * ProtocolHandler subtype that picks device read commands by version and passes type and 3 to the
 * super constructor. readMap parses the reply of DeviceUtils.waitForIdle in every version. For
 * version 0, readText and readError send their own command bytes, extract the payload and format
 * it, returning "-1" when no payload comes back. Other versions defer to the inherited methods.
 */
package app.labelprinter;

import app.labelprint.ProtocolHandler;
import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.resources.RfidPrinterBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class VersionedCommand extends ProtocolHandler {

    public final int version;

    public VersionedCommand(int type, int version) {
        super(type, 3);
        this.version = version;
    }

    @Override
    public final HashMap readMap(OutputStream writer, InputStream reader, String serial) {
        // All three branches run the same call, so version does not change the result.
        switch (version) {
            case 0 -> {
                return RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(writer, reader).bytes);
            }
            case 1 -> {
                return RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(writer, reader).bytes);
            }
            default -> {
                return RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(writer, reader).bytes);
            }
        }
    }

    @Override
    public String readText(OutputStream writer, InputStream reader) {
        switch (version) {
            case 0 -> {
                byte[] command = PluginUtils.commandBytesU;
                // readCommandReply's reply is cut down to the payload for commandBytesU; null
                // means none was found.
                byte[] payload = RfidPrinterBase.extractPayload(DeviceUtils.readCommandReply(writer, reader, command), command);
                if (payload != null) {
                    return RfidPrinterBase.formatOptionalWeight(payload, false);
                } else {
                    // "-1" is returned as a string when the reply yields no payload.
                    return "-1";
                }
            }
            default -> {
                return super.readText(writer, reader);
            }
        }
    }

    @Override
    public String readError(OutputStream writer, InputStream reader) {
        switch (version) {
            case 0 -> {
                byte[] cmdBytes = PluginUtils.commandBytesT;
                // Uses readDataBlock and commandBytesT, and the strict formatter, unlike readText.
                byte[] payload = RfidPrinterBase.extractPayload(DeviceUtils.readDataBlock(writer, reader, cmdBytes), cmdBytes);
                if (payload != null) {
                    return RfidPrinterBase.formatOptionalWeightStrict(payload, false);
                } else {
                    return "-1";
                }
            }
            default -> {
                // Versions other than 0 use the inherited reader unchanged.
                return super.readError(writer, reader);
            }
        }
    }

}
