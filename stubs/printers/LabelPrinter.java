// Stand-in for the frame-protocol label printer of app/labelprinter (a device): takes the SDK's
// "55 55 cmd len payload xor AA AA" frames, prints one line per frame, and answers the status
// request (DC) with a status block (D9) from the state it keeps (battery, cover, paper, RFID and
// ribbon, where the SDK's PollingThread reads them) or its info block (DE), the version queries
// (40) and the commands it acknowledges. A job: the copy count (01), a page start (A5), one
// frame per dot row (85, no line each), the commit (A6), which prints the page as a PBM under
// target/run/, and the end (F3). The job status poll (A3, no line) answers B3 with the copies
// printed, and error byte 1 while the cover is open or 2 while the paper is out. The labels'
// RFID tag (1A) answers 1B with its metres on the roll and used.
package printers;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class LabelPrinter extends PrinterStandIn {
    static final int STATUS_REQUEST = 0xDC;
    static final int STATUS_BLOCK = 0xD9;
    static final int INFO_BLOCK = 3;
    static final int INFO_REQUEST = 0x40;
    /** The command each acknowledged command's "ok" reply carries, as the SDK expects it. */
    static final Map<Integer, Integer> ACKS = new HashMap<>();

    static {
        ACKS.put(0x01, 0x02);
        ACKS.put(0x21, 0x31);
        ACKS.put(0x23, 0x33);
        ACKS.put(0xA5, 0xB5);
        ACKS.put(0xA6, 0xB6);
        ACKS.put(0xF3, 0xF4);
    }

    static final int JOB_STATUS = 0xA3;
    static final int ROW = 0x85;
    static final int RFID_REQUEST = 0x1A;

    public volatile int battery = 4;
    /** 1 while the cover is closed (the SDK reports it inverted). */
    public volatile int coverClosed = 1;
    public volatile int paper;
    public volatile int rfid;
    public volatile int ribbonRfid;
    public volatile int ribbon;
    final int[] hardware = {3, 0};
    final int[] software = {3, 64};
    final int headWidth = 384;
    /** The RFID tag of the loaded labels: metres on the roll and metres used. */
    public volatile int rfidMetres = 500;
    public volatile int rfidUsedMetres;
    int copies;
    int printed;
    int widthBytes;
    /** The dot rows of the page being sent, by row number. */
    final Map<Integer, byte[]> rows = new TreeMap<>();

    LabelPrinter(String address, String name) {
        super(address, name);
    }

    @Override
    protected int consume(byte[] data) throws IOException {
        int start = 0;
        while (data.length - start >= 7) {
            if ((data[start] & 0xFF) != 0x55 || (data[start + 1] & 0xFF) != 0x55) {
                print("junk " + hex(data, start, start + 1));
                start++;
                continue;
            }
            int length = data[start + 3] & 0xFF;
            int end = start + 4 + length + 3;
            if (end > data.length) {
                break;
            }
            frame(data[start + 2] & 0xFF, data, start + 4, length);
            start = end;
        }
        return start;
    }

    void frame(int command, byte[] data, int from, int length) throws IOException {
        if (command == ROW) {
            widthBytes = length - 2;
            rows.put(((data[from] & 0xFF) << 8) | (data[from + 1] & 0xFF), Arrays.copyOfRange(data, from + 2, from + length));
            return;
        }
        if (command == JOB_STATUS) {
            // Copies printed, printing, spare, signal, error byte, and 2 once the job's copies are out.
            answer(frameOf(0xB3, new byte[] {(byte) (printed >> 8), (byte) printed, 0, 0, 0, 0, (byte) error(),
                    (byte) (copies > 0 && printed >= copies ? 2 : 0)}));
            return;
        }
        print(String.format("frame %02X %s", command, hex(data, from, from + length)));
        int value = length > 0 ? data[from] & 0xFF : 0;
        if (command == 0x01) {
            copies = ((data[from] & 0xFF) << 8) | (data[from + 1] & 0xFF);
            printed = 0;
        } else if (command == 0xA5) {
            rows.clear();
        } else if (command == 0xA6 && !rows.isEmpty() && error() == 0) {
            int height = ((TreeMap<Integer, byte[]>) rows).lastKey() + 1;
            byte[] image = new byte[widthBytes * height];
            for (Map.Entry<Integer, byte[]> row : rows.entrySet()) {
                System.arraycopy(row.getValue(), 0, image, row.getKey() * widthBytes, widthBytes);
            }
            print("page " + widthBytes * 8 + "x" + height + " -> " + writePage(image, widthBytes, height));
            printed += copies;
            rows.clear();
        }
        if (command == STATUS_REQUEST && value == INFO_BLOCK) {
            // Hardware and software version, head width, dots per mm, head alignment, RFID read and write.
            answer(frameOf(0xDE, new byte[] {(byte) hardware[0], (byte) hardware[1], (byte) software[0], (byte) software[1],
                    (byte) (headWidth >> 8), (byte) headWidth, 8, 0, 0, 0}));
        } else if (command == STATUS_REQUEST) {
            answer(frameOf(STATUS_BLOCK, new byte[] {0, 0, (byte) battery, 0, (byte) coverClosed, (byte) paper,
                    (byte) rfid, (byte) ribbonRfid, (byte) ribbon}));
        } else if (command == INFO_REQUEST) {
            // Info 12 is the hardware version, the others the software version, as two bytes.
            int[] version = value == 12 ? hardware : software;
            answer(frameOf(INFO_REQUEST + value, new byte[] {(byte) version[0], (byte) version[1]}));
        } else if (command == RFID_REQUEST) {
            // Tag id, barcode, batch serial, metres on the roll and used (big-endian), consumable type.
            byte[] payload = {1, 2, 3, 4, 5, 6, 7, 8, 4, '6', '9', '0', '1', 2, 'S', '1',
                    (byte) (rfidMetres >> 8), (byte) rfidMetres, (byte) (rfidUsedMetres >> 8), (byte) rfidUsedMetres, 1};
            answer(frameOf(RFID_REQUEST + 1, payload));
        } else if (ACKS.containsKey(command)) {
            answer(frameOf(ACKS.get(command), new byte[] {1}));
        }
    }

    /** The error byte of the job status: 1 while the cover is open, 2 while the paper is out. */
    int error() {
        return coverClosed == 0 ? 1 : paper != 0 ? 2 : 0;
    }

    static byte[] frameOf(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) command;
        frame[3] = (byte) payload.length;
        byte xor = (byte) (command ^ payload.length);
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = payload[i];
            xor ^= payload[i];
        }
        frame[4 + payload.length] = xor;
        frame[5 + payload.length] = (byte) 0xAA;
        frame[6 + payload.length] = (byte) 0xAA;
        return frame;
    }

    static String hex(byte[] bytes, int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            text.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return text.toString();
    }
}
