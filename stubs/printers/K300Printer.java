// Stand-in for the K300 TSPL label printer (a device): takes TSPL command lines, each ended by CRLF,
// and BITMAP commands whose rows follow their header; prints each command and writes each bitmap
// as a PBM image.
package printers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class K300Printer extends PrinterStandIn {
    K300Printer(String address, String name) {
        super(address, name);
    }

    @Override
    protected int consume(byte[] data) throws IOException {
        int start = 0;
        for (int end = commandEnd(data, start); end >= 0; end = commandEnd(data, start)) {
            command(data, start, end);
            start = end + 2;
        }
        return start;
    }

    /** The index just past the fifth comma of the BITMAP command at start, or -1 while its header is incomplete. */
    static int bitmapRowsStart(byte[] data, int start) {
        int commas = 0;
        int i = start;
        while (commas < 5) {
            if (i >= data.length) {
                return -1;
            }
            if (data[i++] == ',') {
                commas++;
            }
        }
        return i;
    }

    /** BITMAP x,y,widthBytes,height,mode,<widthBytes * height raw bytes>: its header fields. */
    static String[] bitmapFields(byte[] data, int start, int rowsStart) {
        return new String(data, start + 7, rowsStart - start - 8, StandardCharsets.US_ASCII).split(",");
    }

    /** The index of the CRLF that ends the command at start, or -1 while it is incomplete. */
    static int commandEnd(byte[] data, int start) {
        int from = start;
        if (startsWith(data, start, "BITMAP ")) {
            int rowsStart = bitmapRowsStart(data, start);
            if (rowsStart < 0) {
                return -1;
            }
            String[] fields = bitmapFields(data, start, rowsStart);
            from = rowsStart + Integer.parseInt(fields[2].trim()) * Integer.parseInt(fields[3].trim());
        }
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    void command(byte[] data, int start, int end) throws IOException {
        if (!startsWith(data, start, "BITMAP ")) {
            print(new String(data, start, end - start, StandardCharsets.UTF_8));
            return;
        }
        int rowsStart = bitmapRowsStart(data, start);
        String[] fields = bitmapFields(data, start, rowsStart);
        int widthBytes = Integer.parseInt(fields[2].trim());
        int height = Integer.parseInt(fields[3].trim());
        byte[] rows = new byte[widthBytes * height];
        System.arraycopy(data, rowsStart, rows, 0, rows.length);
        // Writes a page for every BITMAP and ignores x, y and mode, whereas a TSPL printer only
        // draws the bitmap into its image buffer and prints on a PRINT command; here PRINT, like
        // every other line, is only echoed.
        File page = writePage(rows, widthBytes, height);
        print(new String(data, start, rowsStart - start - 1, StandardCharsets.US_ASCII) + " -> " + page.getPath());
    }

    static boolean startsWith(byte[] data, int start, String prefix) {
        if (data.length - start < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (data[start + i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
