/*
 * Answers both read calls from a single exchange: readMap waits through DeviceUtils.waitForIdle on
 * the two streams, then parses the returned bytes with RfidPrinterBase.parseRfidStatusA, ignoring
 * str. readLines wraps that one map in a one-element list.
 */
package app.labelprinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.device.DeviceUtils;
import app.resources.RfidPrinterBase;

// Reads one response map and returns it as a single-element list
public final class SingleResultProtocol extends TextResponseReader {

    @Override
    public final HashMap readMap(OutputStream outputStream, InputStream inputStream, String str) {
        return RfidPrinterBase.parseRfidStatusA(DeviceUtils.waitForIdle(outputStream, inputStream).bytes);
    }

    @Override 
    public final ArrayList readLines(OutputStream outputStream, InputStream inputStream, String str) {
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(readMap(outputStream, inputStream, str));
        return arrayList;
    }

    public SingleResultProtocol(int i) {
        super(i);
    }

}
