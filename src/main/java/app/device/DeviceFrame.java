/*
 * Splits the bytes a stream has ready into reply frames, keeping each frame's command byte and a
 * copy of its payload. parseFrames scans one byte at a time for 55 55, reads the payload length at
 * offset 3, and accepts a frame only when AA AA follows the payload and the xor byte. After a
 * frame it jumps past the whole frame; otherwise it moves on by one byte.
 */
package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** One reply frame, 55 55 cmd len payload xor AA AA: header holds cmd, params the payload. */
public final class DeviceFrame {
    public final byte[] header;
    public final byte[] params;

    public DeviceFrame(byte command, byte[] params) {
        this.header = new byte[] {command};
        this.params = params;
    }

    public byte[] getPayload() {
        return params;
    }

    /** The whole frames among the bytes available now; bytes outside a frame are skipped. */
    public static DeviceFrame[] parseFrames(InputStream input) throws IOException {
        byte[] data = new byte[input.available()];
        // read returns -1 at end of stream, which leaves the loop unrun and the result empty.
        int length = input.read(data, 0, data.length);
        ArrayList<DeviceFrame> frames = new ArrayList<>();
        int i = 0;
        // Seven bytes is the smallest frame (an empty payload), so scanning stops when fewer than
        // seven remain.
        while (i + 6 < length) {
            int payloadLength = data[i + 3] & 0xFF;
            int end = i + 4 + payloadLength;
            // Example: 55 55, a command byte, 01, one payload byte, the xor byte, AA AA at i=0
            // gives length 1 and end 5; the payload is byte 4 and the scan goes on at i=8.
            if (data[i] == 85 && data[i + 1] == 85 && end + 2 < length
                    && data[end + 1] == -86 && data[end + 2] == -86) {
                frames.add(new DeviceFrame(data[i + 2], Arrays.copyOfRange(data, i + 4, end)));
                i = end + 3;
            } else {
                i++;
            }
        }
        return frames.toArray(new DeviceFrame[0]);
    }
}
