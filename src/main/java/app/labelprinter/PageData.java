/*
 * Packs a bitmap into one-bit rows at construction, and start later sends them over the stream
 * pair. While holding DeviceUtils.ioLock, start waits for the printer to acknowledge, then writes
 * every row frame in order, so no other sender can slip bytes in between. complete is volatile so
 * that another thread calling isComplete sees the finished page. It stays false when sending
 * throws.
 */
package app.labelprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.device.DeviceUtils;
import app.permissions.PluginUtils;
import app.protocol.ProtocolException;
import imaging.BitmapMatrixConverter;

/**
 * One page of a job as the printer takes it: the page-start frame, which the printer acknowledges,
 * then one frame per dot row, 55 55 85 len row(2) dots xor AA AA, with 8 dots a byte, the most
 * significant bit leftmost and 1 for black.
 */
public final class PageData extends Operation {
    static final int ROW_COMMAND = 0x85;
    public final int widthBytes;
    public final byte[][] rows;
    private final OutputStream output;
    private final InputStream input;
    private volatile boolean complete;

    public PageData(Bitmap page, OutputStream output, InputStream input) {
        this.output = output;
        this.input = input;
        // Rounds up to whole bytes: a 203-dot width takes 26 bytes, and the 5 spare bits at the
        // end stay 0.
        this.widthBytes = (page.getWidth() + 7) / 8;
        // New arrays start zeroed, so every dot is white until it is set.
        this.rows = new byte[page.getHeight()][widthBytes];
        int[] pixels = new int[page.getWidth()];
        for (int y = 0; y < page.getHeight(); y++) {
            // Reads one pixel row at a time, so the buffer only needs to hold one row.
            page.getPixels(pixels, 0, page.getWidth(), 0, y, page.getWidth(), 1);
            for (int x = 0; x < pixels.length; x++) {
                int pixel = pixels[x];
                // Dark, opaque pixels print; transparent ones are paper.
                if (Color.alpha(pixel) >= 128 && BitmapMatrixConverter.luminance(pixel) < 128) {
                    // For x = 10 this sets bit 0x20 of byte 1 (10 / 8 = 1, 0x80 >> (10 % 8) =
                    // 0x20).
                    rows[y][x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    /** Sends the page; a failed link is ProtocolException 5888, as for the job's size frame. */
    @Override
    public void start() {
        synchronized (DeviceUtils.ioLock) {
            try {
                // No row goes out until this call returns normally.
                DeviceUtils.waitForAckOrThrow(output, input, new byte[30], PluginUtils.commandBytesJ, PluginUtils.commandBytesK);
                for (int y = 0; y < rows.length; y++) {
                    DeviceUtils.writeFully(output, rowFrame(y));
                }
            } catch (IOException e) {
                // The IOException becomes the unchecked ProtocolException, and complete is left
                // false.
                throw new ProtocolException(5888);
            }
        }
        // Set outside the lock, and only after the last row has been written.
        complete = true;
    }

    byte[] rowFrame(int y) {
        // Counts the two row-number bytes plus the dots; widthBytes 26 gives length 28 and a
        // 35-byte frame.
        int length = 2 + widthBytes;
        byte[] frame = new byte[length + 7];
        frame[0] = 85;
        frame[1] = 85;
        frame[2] = (byte) ROW_COMMAND;
        frame[3] = (byte) length;
        // The row number is written high byte first.
        frame[4] = (byte) (y >> 8);
        frame[5] = (byte) y;
        System.arraycopy(rows[y], 0, frame, 6, widthBytes);
        byte check = 0;
        // XORs the bytes from the 0x85 command through the last dot byte, that is indexes 2 to
        // length + 3.
        for (int i = 2; i < length + 4; i++) {
            check ^= frame[i];
        }
        frame[length + 4] = check;
        // -86 is the signed form of 0xAA, the two tail bytes.
        frame[length + 5] = -86;
        frame[length + 6] = -86;
        return frame;
    }
}
