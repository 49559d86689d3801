// Stand-in for a DzPrinter SDK label printer on classic SPP (a device): answers the legacy probe
// (a lone 0x80) and the framed commands (head 1F or AA, code, compact length, payload, tail 1F or
// BB): info (11: dpi, width, flags, firmware), status (06) and init (20, which also begins a page)
// with its state byte; takes a page's line width (27), height (26), feeds (22), raster rows
// (1F 2A repeats-1 start length dots, 1F 2E repeats-1) and page end (28), which writes the page as
// a PBM under target/run/. Prints one line per command; rows are counted in the page line.
package printers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DzPrinter extends PrinterStandIn {
    /** The state byte of its status replies: 0 ready, 3 no paper, 4 cover open. */
    public volatile int state;
    public volatile String firmware = "1.0";
    final int dpi = 203;
    final int width = 384;
    int lineBytes = width / 8;
    final List<byte[]> rows = new ArrayList<>();

    DzPrinter(String address, String name) {
        super(address, name);
    }

    @Override
    protected int consume(byte[] data) {
        int start = 0;
        while (start < data.length) {
            int b = data[start] & 0xFF;
            int used;
            if (b == 0x80) {
                print("probe");
                answer(0x80, new byte[0]);
                used = 1;
            } else if (b == 0x1F && start + 1 < data.length && (data[start + 1] == 0x2A || data[start + 1] == 0x2E)) {
                used = row(data, start);
            } else if (b == 0x1F || b == 0xAA) {
                used = frame(data, start, b == 0xAA ? 0xBB : 0x1F);
            } else {
                print(String.format("junk %02X", b));
                used = 1;
            }
            if (used == 0) {
                break;
            }
            start += used;
        }
        return start;
    }

    /** A compact number at index: one byte below C0, else two with the C0 marker; {value, size}, or null past the end. */
    static int[] compact(byte[] data, int index) {
        if (index >= data.length) {
            return null;
        }
        int first = data[index] & 0xFF;
        if (first < 0xC0) {
            return new int[] {first, 1};
        }
        return index + 1 < data.length ? new int[] {((first & 0x3F) << 8) | (data[index + 1] & 0xFF), 2} : null;
    }

    int row(byte[] data, int start) {
        int[] count = compact(data, start + 2);
        if (count == null) {
            return 0;
        }
        if (data[start + 1] == 0x2E) {
            byte[] last = rows.isEmpty() ? new byte[lineBytes] : rows.get(rows.size() - 1);
            for (int i = 0; i <= count[0]; i++) {
                rows.add(last);
            }
            return 2 + count[1];
        }
        int[] first = compact(data, start + 2 + count[1]);
        int[] length = first == null ? null : compact(data, start + 2 + count[1] + first[1]);
        int dots = length == null ? 0 : start + 2 + count[1] + first[1] + length[1];
        if (length == null || dots + length[0] > data.length) {
            return 0;
        }
        byte[] line = new byte[lineBytes];
        System.arraycopy(data, dots, line, first[0], Math.min(length[0], lineBytes - first[0]));
        for (int i = 0; i <= count[0]; i++) {
            rows.add(line);
        }
        return dots + length[0] - start;
    }

    int frame(byte[] data, int start, int tail) {
        int[] length = compact(data, start + 2);
        if (length == null || start + 3 + length[1] + length[0] > data.length) {
            return 0;
        }
        int code = data[start + 1] & 0xFF;
        int from = start + 2 + length[1];
        byte[] payload = Arrays.copyOfRange(data, from, from + length[0]);
        if ((data[from + length[0]] & 0xFF) != tail) {
            print(String.format("junk %02X", data[start] & 0xFF));
            return 1;
        }
        command(code, payload);
        return from + length[0] + 1 - start;
    }

    void command(int code, byte[] payload) {
        int value = payload.length == 0 ? 0 : compact(payload, 0)[0];
        switch (code) {
            case 0x11:
                print("info");
                byte[] version = firmware.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                byte[] info = Arrays.copyOf(new byte[] {(byte) dpi, (byte) (dpi >> 8), (byte) width, (byte) (width >> 8), 0}, 5 + version.length);
                System.arraycopy(version, 0, info, 5, version.length);
                answer(0x11, info);
                return;
            case 0x06:
                print("status " + state);
                answer(0x06, new byte[] {(byte) state});
                return;
            case 0x20:
                print("init " + value);
                if (value == 0) {
                    rows.clear();
                }
                answer(0x06, new byte[] {(byte) state});
                return;
            case 0x27:
                lineBytes = value;
                break;
            case 0x22:
                for (int i = 0; i <= value; i++) {
                    rows.add(new byte[lineBytes]);
                }
                break;
            case 0x28:
                byte[] image = new byte[lineBytes * rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    System.arraycopy(rows.get(i), 0, image, i * lineBytes, Math.min(lineBytes, rows.get(i).length));
                }
                try {
                    print("page " + lineBytes * 8 + "x" + rows.size() + " -> " + writePage(image, lineBytes, rows.size()));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                rows.clear();
                return;
            default:
                break;
        }
        print(String.format("cmd %02X %s", code, LabelPrinter.hex(payload, 0, payload.length)));
    }

    void answer(int code, byte[] payload) {
        byte[] reply = new byte[payload.length + 4];
        reply[0] = 0x1F;
        reply[1] = (byte) code;
        reply[2] = (byte) payload.length;
        System.arraycopy(payload, 0, reply, 3, payload.length);
        reply[reply.length - 1] = 0x1F;
        answer(reply);
    }
}
