/*
 * Wraps a Bluetooth socket's streams for line-based text exchange with a printer. write sends
 * charset-encoded text followed by a short pause based on its length. readLine collects input
 * until a CRLF arrives or a 90-second deadline passes.
 */
package app.labelprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class BluetoothConnection {
    public static final UUID sppUuid;
    public BluetoothDevice device;
    public BluetoothSocket socket;
    public String charset;
    public OutputStream output;
    public InputStream input;

    /**
     * Returns the number of bytes copied into target, CRLF included. It returns 0 when no CRLF
     * came before the deadline or when the line does not fit. Example: OK followed by CR LF gives
     * end 2 and n 4, so target needs at least 5 bytes, since n must be below its length.
     */
    public final int readLine(byte[] target) throws IOException {
        int n;
        String text = new String();
        byte[] buffer = new byte[10240];
        int capacity = target.length;
        StringBuffer stringBuffer = new StringBuffer();
        long l = System.currentTimeMillis() + 90000L;
        while (System.currentTimeMillis() < l) {
            int read;
            Arrays.fill(buffer, (byte)0);
            if (this.input.available() > 0) {
                read = this.input.read(buffer);
            } else {
                read = 0;
            }
            // With nothing available the loop polls again at once without sleeping; the 200 ms
            // pause below only follows a chunk that had no CRLF.
            if (read <= 0) continue;
            // One char per byte, so the line's bytes come back unchanged below.
            stringBuffer.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
            text = stringBuffer.toString();
            if (text.indexOf("\r\n") >= 0) break;
            SystemClock.sleep(200L);
        }
        int end = text.indexOf("\r\n");
        Arrays.fill(buffer, (byte)0);
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        if (end >= 0 && (n = end + 2) < capacity) {
            int i = 0;
            while (i < n) {
                target[i] = bytes[i];
                ++i;
            }
        } else {
            n = 0;
        }
        return n;
    }

    /**
     * Null is ignored. The pause is one millisecond per five characters, at least one, so 23
     * characters sleep 4 ms. Any failure, an unknown charset included, comes out as an IOException
     * with no message.
     */
    public final void write(String string) throws IOException {
        if (string != null) {
            try {
                this.output.write(string.getBytes(this.charset));
                long l = string.length() / 5;
                if (l == 0) {
                    l = 1;
                }
                try {
                    Thread.sleep(l);
                }
                catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            catch (Exception exception) {
                throw new IOException();
            }
        }
    }

    static {
        sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }
}
