/*
 * Background thread that queries a connected printer every 2 seconds and turns its replies into
 * listener events. run() picks a loop. With version 3 or more, or with a mode outside 256, 257,
 * 258, 260 and 262, readLoop sends frameBuffer and decodes status frames; the five listed modes on
 * older versions go to pollLoop, which only checks that replies are not empty. Both loops run
 * while running is true, only reset failCount while StateHolder is inactive, and stop with a
 * DisconnectEvent when the connection drops or replies stay empty. The -39 status frame is
 * compared against RfidPrinterBase.sharedState, so its events fire only when a value changes.
 */
package app.labelprinter;

import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.labelprinter.model.CoverStatusEvent;
import app.labelprinter.model.DisconnectEvent;
import app.labelprinter.model.ElectricityChangeEvent;
import app.labelprinter.model.RfidReadStatusEvent;
import app.labelprinter.model.PaperStatusEvent;
import app.labelprinter.model.RibbonRfidReadStatusEvent;
import app.labelprinter.model.RibbonStatusEvent;
import app.labelprinter.model.PrinterModelP;
import app.protocol.ProtocolException;
import app.resources.RfidPrinterBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Polls a connected device every 2 seconds and turns status replies into listener events. When the
 * device is lost or stays silent it dispatches DisconnectEvent.
 */
public final class PollingThread extends Thread {

    /**
     * run() and both loops dispatch DisconnectEvent to it without a null check.
     */
    public final ConnectionManager listener;
    public final BluetoothPrinterConnection connection;
    /**
     * Device mode code; it decides in run() which loop runs and, in readLoop, where the status
     * bytes sit in a -35 reply.
     */
    public final int mode;
    /**
     * Protocol version; 3 or more always uses readLoop with the BigJ request frame.
     */
    public final int version;
    /**
     * Loop flag; run() never sets it to true, so it must be true before start() or both loops exit
     * at once.
     */
    public boolean running;

    /**
     * Request sent on each readLoop pass; its first two bytes are the expected reply header and
     * its last two the expected trailer.
     */
    public byte[] frameBuffer;
    /**
     * Not changed in this class; readLoop passes it to the -35 updates and uses it as the divisor
     * for the battery percent.
     */
    public int maxRetries = 4;
    /**
     * Consecutive empty or unmatched replies; a value of 5 at the check disconnects.
     */
    public int failCount = 0;

    public PollingThread(BluetoothPrinterConnection connection,
                         ConnectionManager listener, int mode, int version) {
        this.listener = listener;
        this.connection = connection;
        this.mode = mode;
        this.version = version;
    }

    /** Poll loop that only checks that the device keeps answering. */
    public final void pollLoop() throws InterruptedException {
        // While StateHolder is inactive this loop repeats without sleeping and keeps failCount at
        // 0.
        while (running) {
            if (!StateHolder.getInstance().active) {
                failCount = 0;
                continue;
            }
            if (!connection.isConnected()) {
                running = false;
                listener.dispatch(new DisconnectEvent());
                return;
            }
            try {
                byte[] response = DeviceUtils.readResponse(
                        (OutputStream) connection.outputStream, (InputStream) connection.inputStream);
                // Only the first 20 bytes are checked, and any non-zero one resets failCount. The
                // limit is tested before the increment, so the disconnect comes on the sixth empty
                // reply in a row: after five empties failCount is 5, and the sixth finds it so.
                boolean nonZero = false;
                for (int i = 0; i < 20; i++) {
                    if (response[i] != 0) { failCount = 0; nonZero = true; break; }
                }
                if (failCount == 5) {
                    running = false;
                    connection.closeQuietly();
                    listener.dispatch(new DisconnectEvent());
                    return;
                }
                if (!nonZero) failCount++;
            } catch (ProtocolException e) {
                if (listener != null) {
                    running = false;
                    listener.dispatch(new DisconnectEvent());
                    return;
                }
            }
            Thread.sleep(2000L);
        }
    }

    @Override
    public final void run() {
        if (!connection.isConnected()) return;
        final ConnectionManager listener = this.listener;
        try {
            // readLoop declares IOException; this keeps the handler below valid for pollLoop too
            if (false) {
                throw (IOException) null;
            }
            if (version >= 3) {
                frameBuffer = PluginUtils.commandBytesBigJ;
                readLoop(listener);
            } else {
                int mode = this.mode;
                // These five modes are also the first group in readLoop's -35 decoding, which they
                // reach only with version 3 or more.
                if (mode != 256 && mode != 260 && mode != 262 && mode != 257 && mode != 258) {
                    frameBuffer = PluginUtils.commandBytesBigI;
                    readLoop(listener);
                } else {
                    pollLoop();
                }
            }
            // Reached only after a loop returns: polling has stopped.
            running = false;
        } catch (IOException | InterruptedException e) {
            // Any exception escaping either loop stops polling and reports one DisconnectEvent.
            running = false;
            listener.dispatch(new DisconnectEvent());
        } catch (Exception e) {
            e.getMessage();
            running = false;
            listener.dispatch(new DisconnectEvent());
        }
    }

    /** Main polling loop. */
    public final void readLoop(ConnectionManager listener) throws InterruptedException, IOException {
        while (running) {
            // While inactive, failCount resets and the loop only sleeps 2 seconds, so silence
            // during that time never counts toward a disconnect.
            if (!StateHolder.getInstance().active) {
                failCount = 0;
            } else {
                if (!connection.isConnected()) {
                    running = false;
                    listener.dispatch(new DisconnectEvent());
                    return;
                }
                byte[] trimmed = new byte[40];
                byte[] rawSnapshot = new byte[40];

                OutputStream out = (OutputStream) connection.outputStream;
                InputStream in = (InputStream) connection.inputStream;
                byte[] frame = frameBuffer;

                // Holding ioLock keeps readAndClear, the request write and the reply read
                // together, so other code taking the same lock cannot write between them. The
                // reply is read into rawSnapshot at offset 0 with length 40.
                synchronized (DeviceUtils.ioLock) {
                    DeviceUtils.readAndClear(in, rawSnapshot);
                    DeviceUtils.writeFully(out, frame);
                    if (DeviceUtils.waitForData(in)) {
                        DeviceUtils.readAvailable(in, rawSnapshot, 0, 40);
                    }
                }

                // An all-zero snapshot sets maxLen to 0, which skips the frame scan and goes
                // straight to the failure count.
                int maxLen = Arrays.equals(rawSnapshot, trimmed) ? 0 : 40;
                boolean updated = false;
                int i = 0;
                // Every offset i is tried as a frame start: byte i+3 is a length, and the trailer
                // must end before maxLen. For i of 0 and a length byte of 5, crc is 8, the trailer
                // bytes at 10 and 11 must equal the last two bytes of frameBuffer, and bytes 0 and
                // 1 must equal its first two.
                while (i < maxLen) {
                    if (i + 3 > maxLen) break;
                    int bodyIdx = i + 3;
                    int crc = bodyIdx + rawSnapshot[bodyIdx];
                    int end = crc + 3;
                    if (end >= maxLen) break;

                    if (frameBuffer[0] == rawSnapshot[i]
                            && frameBuffer[1] == rawSnapshot[i + 1]
                            && frameBuffer[frameBuffer.length - 1] == rawSnapshot[end]
                            && frameBuffer[frameBuffer.length - 2]
                            == rawSnapshot[crc + 2]) {

                        // A matched frame counts as a live reply even when its type is neither -35
                        // nor -39.
                        failCount = 0;
                        updated = true;

                        byte type = rawSnapshot[i + 2];
                        if (type == -35) {
                            int mode = this.mode;
                            int maxRetries = this.maxRetries;
                            byte[] resp = PluginUtils.commandBytesBigA;
                            // offset is the span a -35 reply needs from its start: 17, 20, 26 or
                            // 27 for the known mode groups. Any other mode gets 0, and no update
                            // call below matches it.
                            int offset;
                            if (mode != 512 && mode != 514 && mode != 513 && mode != 2304
                                    && mode != 2560 && mode != 256 && mode != 260
                                    && mode != 257 && mode != 258 && mode != 262 && mode != 272
                                    && mode != 273 && mode != 274 && mode != 1792
                                    && mode != 3840 && mode != 4352 && mode != 3584
                                    && mode != 5120) {
                                if (mode == 1025) {
                                    offset = 27;
                                } else if (mode == 2049 || mode == 2050
                                        || mode == 2051 || mode == 2052) {
                                    offset = 26;
                                } else {
                                    offset = mode == 768 || mode == 769 || mode == 770
                                            || mode == 771 || mode == 776 || mode == 2816
                                            || mode == 772 || mode == 775
                                            || mode == 4096 || mode == 774 ? 20 : 0;
                                }
                            } else {
                                offset = 17;
                            }

                            boolean matched = false;
                            // The reply may begin anywhere from i on; its first three bytes must
                            // equal the first three of commandBytesBigA, and j + offset must fit
                            // within 40 bytes.
                            for (int j = i; j < 40; j++) {
                                if (rawSnapshot[j] == resp[0] && j + offset <= 40) {
                                    int m = 1;
                                    while (m < 3) {
                                        if (rawSnapshot[j + m] != resp[m]) {
                                            break;
                                        }
                                        if (m == 2) { matched = true; break; }
                                        m++;
                                    }
                                    if (matched) {
                                        // The checksum is the XOR of the dataLen bytes from j+2,
                                        // stored right after them and followed by -86, -86. For
                                        // offset 17, dataLen is 12: bytes j+2 to j+13 are XORed,
                                        // the result sits at j+14, and the trailer sits at j+15
                                        // and j+16, the last byte offset 17 allows.
                                        int dataLen = offset - 5;
                                        int bodyStart = j + 3;
                                        int checksum = rawSnapshot[j + 2];
                                        for (int k = 1; k < dataLen; k++) {
                                            checksum = (byte) (checksum
                                                    ^ rawSnapshot[j + 2 + k]);
                                        }
                                        int under = dataLen + bodyStart - 1;
                                        if (checksum == rawSnapshot[under]
                                                && rawSnapshot[under + 1] == -86
                                                && rawSnapshot[under + 2] == -86) {
                                            // Each mode group reads its own byte positions, so a
                                            // new mode must be added both to the offset choice
                                            // above and to one of these branches.
                                            if (mode == 256 || mode == 260 || mode == 262
                                                    || mode == 257 || mode == 258) {
                                                RfidPrinterBase.updateFlagState(rawSnapshot[j + 12], mode, listener);
                                            } else if (mode == 512 || mode == 514 || mode == 513
                                                    || mode == 2304 || mode == 2560 || mode == 1792
                                                    || mode == 3584 || mode == 5120 || mode == 3840
                                                    || mode == 4352 || mode == 272 || mode == 273
                                                    || mode == 274) {
                                                RfidPrinterBase.updateFlagState(rawSnapshot[j + 12], mode, listener);
                                                RfidPrinterBase.updateStateBPercent(rawSnapshot[j + 13], maxRetries, listener);
                                                RfidPrinterBase.updateStateD(listener, rawSnapshot[j + 12]);
                                            } else if (mode == 2049 || mode == 2050
                                                    || mode == 2051 || mode == 2052) {
                                                RfidPrinterBase.updateFlagState(rawSnapshot[j + 19], mode, listener);
                                                RfidPrinterBase.updateStateBPercent(rawSnapshot[j + 20], maxRetries, listener);
                                                RfidPrinterBase.updateStateC(listener, rawSnapshot[j + 21]);
                                                RfidPrinterBase.updateStateE(listener, rawSnapshot[j + 22]);
                                            } else if (mode == 1025) {
                                                RfidPrinterBase.updateStateC(listener, rawSnapshot[j + 22]);
                                                RfidPrinterBase.updateStateE(listener, rawSnapshot[j + 23]);
                                            } else if (mode == 768 || mode == 769 || mode == 770
                                                    || mode == 771 || mode == 776 || mode == 2816
                                                    || mode == 772 || mode == 775
                                                    || mode == 4096 || mode == 774) {
                                                RfidPrinterBase.updateFlagState(rawSnapshot[j + 13], mode, listener);
                                                RfidPrinterBase.updateStateBPercent(rawSnapshot[j + 14], maxRetries, listener);
                                                RfidPrinterBase.updateStateC(listener, rawSnapshot[j + 15]);
                                                RfidPrinterBase.updateStateD(listener, rawSnapshot[j + 16]);
                                            }
                                            // Only the first valid reply from this i is decoded;
                                            // the outer scan still continues with the next i.
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (type != -60 && type == -39) {
                            int maxRetries = this.maxRetries;
                            try {
                                int idx = DeviceUtils.indexOfBytes(rawSnapshot, PluginUtils.commandBytesBigB);
                                if (idx != -1) {
                                    int p = idx + 3;
                                    byte length = rawSnapshot[p];
                                    int value = rawSnapshot[idx + 6] & 255;
                                    if (RfidPrinterBase.sharedState.batteryPercent != value) {
                                        RfidPrinterBase.sharedState.batteryPercent = value;
                                        if (maxRetries != 0) {
                                            // The battery byte is divided by maxRetries, rounded
                                            // half up to two places, multiplied by 100 and
                                            // truncated. With maxRetries 4 and a value of 3 this
                                            // gives 0.75 and 75; a value of 1 over 3 gives
                                            // 0.33333334, rounded to 0.33, and 33. When maxRetries
                                            // is 0 the value is stored but no event is sent.
                                            BigDecimal ratio = new BigDecimal(
                                                    (float) value / maxRetries);
                                            RoundingMode rounding = RoundingMode.HALF_UP;
                                            float scaled = 100.0F * ratio.setScale(
                                                    2, rounding).floatValue();
                                            int percent = (int) scaled;
                                            listener.dispatch(new ElectricityChangeEvent(percent));
                                        }
                                    }

                                    value = rawSnapshot[idx + 7] & 255;
                                    if (RfidPrinterBase.sharedState.stateG != value) {
                                        // stateG is stored but sends no event.
                                        RfidPrinterBase.sharedState.stateG = value;
                                    }

                                    value = rawSnapshot[idx + 8] & 255;
                                    if (RfidPrinterBase.sharedState.coverStatus != value) {
                                        RfidPrinterBase.sharedState.coverStatus = value;
                                        if (listener != null) {
                                            // The event carries 1 when the cover status is 0, otherwise 0.
                                            int inverted = RfidPrinterBase.sharedState.coverStatus == 0 ? 1 : 0;
                                            listener.dispatch(new CoverStatusEvent(inverted));
                                        }
                                    }

                                    value = rawSnapshot[idx + 9] & 255;
                                    if (RfidPrinterBase.sharedState.paperStatus != value) {
                                        RfidPrinterBase.sharedState.paperStatus = value;
                                        if (listener != null) {
                                            int current = RfidPrinterBase.sharedState.paperStatus;
                                            listener.dispatch(new PaperStatusEvent(current));
                                        }
                                    }

                                    value = rawSnapshot[idx + 10] & 255;
                                    if (RfidPrinterBase.sharedState.rfidReadStatus != value) {
                                        RfidPrinterBase.sharedState.rfidReadStatus = value;
                                        if (listener != null) {
                                            int current = RfidPrinterBase.sharedState.rfidReadStatus;
                                            listener.dispatch(new RfidReadStatusEvent(current));
                                        }
                                    }

                                    value = rawSnapshot[idx + 11] & 255;
                                    if (RfidPrinterBase.sharedState.ribbonRfidReadStatus != value) {
                                        RfidPrinterBase.sharedState.ribbonRfidReadStatus = value;
                                        if (listener != null) {
                                            int current = RfidPrinterBase.sharedState.ribbonRfidReadStatus;
                                            listener.dispatch(new RibbonRfidReadStatusEvent(current));
                                        }
                                    }

                                    value = rawSnapshot[idx + 12] & 255;
                                    if (RfidPrinterBase.sharedState.ribbonStatus != value) {
                                        RfidPrinterBase.sharedState.ribbonStatus = value;
                                        if (listener != null) {
                                            int current = RfidPrinterBase.sharedState.ribbonStatus;
                                            RibbonStatusEvent event = new RibbonStatusEvent();
                                            event.code = current;
                                            listener.dispatch(event);
                                        }
                                    }

                                    // Bytes beyond idx+12 are read only when the length byte at
                                    // idx+3 exceeds 9.
                                    if (length > 9) {
                                        // these reads only make a short frame fail before the dispatch
                                        byte second = rawSnapshot[idx + 14];
                                        byte first = rawSnapshot[idx + 13];
                                        if (listener != null) {
                                            listener.dispatch(new PrinterModelP());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // a malformed frame ends this branch
                            }
                        }
                    }
                    ++i;
                }

                // Without a matched frame, a reply with any non-zero byte resets failCount and
                // waits an extra 2 seconds, so failCount ends this pass at 1; only all-zero
                // replies push it toward 5.
                if (!updated) {
                    if (!Arrays.equals(rawSnapshot, trimmed)) {
                        for (int k = 0; k < 40; k++) {
                            if (rawSnapshot[k] != 0) {
                                failCount = 0;
                                Thread.sleep(2000L);
                                break;
                            }
                        }
                    }

                    // The limit is checked before the increment, so the sixth all-zero reply in a
                    // row after a valid one closes the connection. running turns false, so the
                    // loop ends after its sleep.
                    if (failCount == 5) {
                        running = false;
                        connection.closeQuietly();
                        listener.dispatch(new DisconnectEvent());
                    }

                    ++failCount;
                }
            }

            Thread.sleep(2000L);
        }
    }
}
