/*
 * Reads big-endian numbers, compact lengths, C strings and unsigned bytes from the data array of a
 * PrinterCommand held in buffer, moving the shared position cursor past whatever each call
 * consumes. Every read checks the bytes left first and returns 0, an empty string or a shorter
 * value instead of running past the end, so callers must read fields in the order they were
 * written.
 */
package buffer;

import bluetooth.core.ByteStrings;
import bluetooth.core.FlagFormatter;
import app.dzprinter.PrinterCommand;

public final class PacketReader {
    /**
     * Index of the next unread byte in the command's data; each read moves it forward by the bytes
     * it took.
     */
    public int position;
    /**
     * The read methods cast this to PrinterCommand, so they need a PrinterCommand here; the
     * constructors taking a size or an array store an Object[] instead.
     */
    public Object buffer;

    public PacketReader(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.buffer = new Object[maxPoolSize];
    }

    public PacketReader(int position, Object[] buffer) {
        this.position = position;
        this.buffer = buffer;
    }

    public PacketReader() {}

    /**
     * Lets FlagFormatter scan a C string starting at position, then copies its end position back;
     * returns "" when no bytes remain or the scan yields null, and str is passed through to
     * readCString.
     */
    public String readString(String str) {
        byte[] data = ((PrinterCommand) this.buffer).data;
        if (data.length - this.position > 0) {
            FlagFormatter flagFormatter = new FlagFormatter(this.position);
            str = ByteStrings.readCString(data, flagFormatter, data.length, str);
            this.position = flagFormatter.position;
            if (str != null) {
                return str;
            }
        }
        return "";
    }

    /**
     * Returns 0 without moving position once all bytes are read, so a 0 can't tell the end of data
     * from a real zero byte.
     */
    public byte readByte() {
        byte result = (byte) 0;
        if (this.position < ((PrinterCommand) this.buffer).data.length) {
            byte[] bArr = ((PrinterCommand) this.buffer).data;
            int i = this.position;
            this.position = i + 1;
            return bArr[i];
        }
        return result;
    }

    /**
     * Three cases: with two bytes left both are consumed and joined by FlagFormatter.combine; with
     * one left it is returned unsigned, e.g. 0xFF gives 255, and consumed; with none it returns 0
     * and leaves position alone.
     */
    public short readShort() {
        short MAX_RLENGTH = (short) 0;
        if (this.position + 2 <= ((PrinterCommand) this.buffer).data.length) {
            byte[] bArr = ((PrinterCommand) this.buffer).data;
            int i = this.position;
            this.position = i + 1;
            byte b = bArr[i];
            bArr = ((PrinterCommand) this.buffer).data;
            i = this.position;
            this.position = i + 1;
            return (short) FlagFormatter.combine(bArr[i], b);
        } else if (this.position >= ((PrinterCommand) this.buffer).data.length) {
            return MAX_RLENGTH;
        } else {
            short unsignedByte = (short) (((short) (((PrinterCommand) this.buffer).data[this.position] & 255)) & 255);
            this.position++;
            return unsignedByte;
        }
    }

    public short readCompactShort() {
        short MAX_RLENGTH = (short) 0;
        if (this.position < ((PrinterCommand) this.buffer).data.length) {
            // Example: 0x05 returns 5 after one byte; a first byte 0xC1 followed by 0x02 consumes
            // both and passes 0x02 and the masked 0x01 to combine; a flagged first byte with
            // nothing after it comes back unmasked, e.g. 200.
            short unsignedByte = (short) (((short) (((PrinterCommand) this.buffer).data[this.position] & 255)) & 255);
            // a first byte of 192 or more starts a two-byte value; its two high bits are masked off
            if (unsignedByte < (short) 192) {
                this.position++;
                return unsignedByte;
            } else if (this.position + 2 <= ((PrinterCommand) this.buffer).data.length) {
                byte[] bArr = ((PrinterCommand) this.buffer).data;
                int i = this.position + 1;
                this.position += 2;
                byte b = bArr[i];
                return (short) FlagFormatter.combine(b, (byte) (unsignedByte & -193));
            } else {
                this.position++;
                return unsignedByte;
            }
        }
        return MAX_RLENGTH;
    }

    public int readInt() {
        int value = 0;
        if (this.position + 4 <= ((PrinterCommand) this.buffer).data.length) {
            byte[] data = ((PrinterCommand) this.buffer).data;
            // Big-endian: bytes 00 00 01 02 give 258; with fewer than four bytes left it returns 0
            // and position stays.
            value = ((data[this.position] & 255) << 24) | ((data[this.position + 1] & 255) << 16) | ((data[this.position + 2] & 255) << 8) | (data[this.position + 3] & 255);
            this.position += 4;
        }
        return value;
    }

    /**
     * Copies every remaining byte as a value from 0 to 255 and moves position to the end; with
     * nothing left it returns an empty array.
     */
    public int[] readUnsignedBytes() {
        int i = 0;
        int length = ((PrinterCommand) this.buffer).data.length - this.position;
        if (length > ((PrinterCommand) this.buffer).data.length - this.position) {
            return null;
        }
        int[] unsignedBytes = new int[length];
        while (i < length) {
            unsignedBytes[i] = (short) (((short) (((PrinterCommand) this.buffer).data[this.position + i] & 255)) & 255);
            i++;
        }
        this.position += length;
        return unsignedBytes;
    }
}
