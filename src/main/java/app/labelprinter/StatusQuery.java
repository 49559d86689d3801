/*
 * Extends VersionedCommand with 0 as its second constructor argument and keeps a kind that decides
 * whether readLines builds its own two-entry list or defers to the base class.
 */
package app.labelprinter;

import app.pipe.OutputBuffer;
import app.device.DeviceUtils;
import app.resources.RfidPrinterBase;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StatusQuery
extends VersionedCommand {
    public final int kind;

    public StatusQuery(int model, int kind) {
        super(model, 0);
        this.kind = kind;
    }

    @Override
    public ArrayList readLines(OutputStream outputStream, InputStream inputStream, String string) {
        // Kind 0 returns two entries: readEntry's result first, then the RFID status parsed after
        // the printer reports ready. Other kinds use VersionedCommand.
        switch (this.kind) {
            default: {
                return super.readLines(outputStream, inputStream, string);
            }
            case 0: 
        }
        ArrayList arrayList = new ArrayList();
        // readMap runs before the ready wait, so its exchange with the printer always comes first
        // and fills index 0.
        arrayList.add(this.readMap(outputStream, inputStream, string));
        // Only the returned bytes are parsed; the buffer's status field is never checked here.
        OutputBuffer outputBuffer = DeviceUtils.waitForReadyStatus(outputStream, inputStream);
        arrayList.add(RfidPrinterBase.parseRfidStatusB(outputBuffer.bytes));
        return arrayList;
    }
}
