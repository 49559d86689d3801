// Stand-in for the frame-protocol label printer of app/printer4 (a device): takes the SDK's
// "55 55 cmd len payload xor AA AA" frames, prints one line per frame, and answers the status
// request (DC) with a status block (D9) from the state it keeps (battery, cover, paper, RFID and
// ribbon, where the SDK's PollingThread reads them) or its info block (DE), the version queries
// (40) and the commands it acknowledges.
package printers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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
    }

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
        print(String.format("frame %02X %s", command, hex(data, from, from + length)));
        int value = length > 0 ? data[from] & 0xFF : 0;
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
        } else if (ACKS.containsKey(command)) {
            answer(frameOf(ACKS.get(command), new byte[] {1}));
        }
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
