// Stand-in for the K300 TSPL label printer (a device): takes TSPL command lines, each ended by CRLF,
// and BITMAP commands whose rows follow their header; prints each command and writes each bitmap
// as a PBM image.
package printers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class K300Printer extends PrinterStandIn {
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    K300Printer(String address, String name) {
        super(address, name);
    }

    @Override
    protected void receive(byte[] bytes, int count) throws IOException {
        pending.write(bytes, 0, count);
        byte[] data = pending.toByteArray();
        int start = 0;
        while (true) {
            int end = commandEnd(data, start);
            if (end < 0) {
                break;
            }
            command(data, start, end);
            start = end + 2;
        }
        pending.reset();
        pending.write(data, start, data.length - start);
    }

    /** The index of the CRLF that ends the command at start, or -1 while it is incomplete. */
    static int commandEnd(byte[] data, int start) {
        int from = start;
        if (startsWith(data, start, "BITMAP ")) {
            // BITMAP x,y,widthBytes,height,mode,<widthBytes * height raw bytes>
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
            String[] fields = new String(data, start + 7, i - start - 8, StandardCharsets.US_ASCII).split(",");
            from = i + Integer.parseInt(fields[2].trim()) * Integer.parseInt(fields[3].trim());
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
        int i = start;
        for (int commas = 0; commas < 5; i++) {
            if (data[i] == ',') {
                commas++;
            }
        }
        String header = new String(data, start, i - start - 1, StandardCharsets.US_ASCII);
        String[] fields = header.substring(7).split(",");
        int widthBytes = Integer.parseInt(fields[2].trim());
        int height = Integer.parseInt(fields[3].trim());
        byte[] rows = new byte[widthBytes * height];
        System.arraycopy(data, i, rows, 0, rows.length);
        File page = writePage(rows, widthBytes, height);
        print(header + " -> " + page.getPath());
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
