/*
 * Builds DzPrinter packets for sending and parses the printer's replies. A framed command keeps
 * only code and data; toBytes adds the head, the compact length and the tail. Head and tail come
 * from the static commandHead and commandTail, which every instance shares. A raw command keeps
 * ready-made bytes in raw, and toBytes returns them unchanged. putShort is the one length encoder.
 * parse reads the length back from the third byte of a buffered reply and returns null until the
 * whole packet has arrived, so the caller can keep reading and try again.
 */
package app.dzprinter;

import java.io.InvalidObjectException;

/**
 * One packet of the DzPrinter protocol. Framed packets are head, code, length (compact: one byte
 * below 0xC0, else two bytes with the 0xC0 marker), payload, tail; replies start with
 * LEADING_BYTE. Raw packets (escape sequences, prebuilt frames) go out as they are.
 */
public final class PrinterCommand {
    public static final byte LEADING_BYTE = 0x1F;
    public static final byte PREFIX = 0x1F;
    /** The opcode of a raster row that repeats. */
    public static final byte ROW = 0x2A;
    /** Frame bytes of the protocol the printer was detected to speak. */
    public static byte commandHead = 0x1F;
    public static byte commandTail = 0x1F;
    public static boolean commandEnabled = true;

    public byte code;
    public byte[] data;
    /** Bytes sent as they are, without a frame. */
    final byte[] raw;

    public PrinterCommand(byte code) {
        this(code, new byte[0]);
    }

    public PrinterCommand(byte code, byte arg) {
        this(code, new byte[] {arg});
    }

    public PrinterCommand(byte code, byte[] payload) {
        this.code = code;
        this.data = payload;
        this.raw = null;
    }

    /**
     * use16 picks the compact encoding, so 200 becomes C0 C8 and 5 becomes 05; without use16 only
     * the low byte of arg is kept.
     */
    public PrinterCommand(byte code, short arg, boolean use16) {
        this.code = code;
        if (use16) {
            byte[] buffer = new byte[2];
            // putShort writes from offset 0, so the end offset it returns is also the byte count,
            // and copyOf trims the buffer to that count.
            this.data = java.util.Arrays.copyOf(buffer, putShort(buffer, 0, arg));
        } else {
            this.data = new byte[] {(byte) arg};
        }
        this.raw = null;
    }

    /** Three raw bytes. */
    public PrinterCommand(byte first, byte second, int third) {
        this.raw = new byte[] {first, second, (byte) third};
        // data and raw are the same array, so a change to one shows in the other; code keeps its
        // default of 0.
        this.data = raw;
    }

    /**
     * A raster row sent as it is: PREFIX, ROW, the header's first headerLength bytes (the repeat
     * count less one and the first byte with dots, both compact), the length of the dots and the
     * row's bytes from start to end.
     */
    public PrinterCommand(int headerLength, int start, int end, byte[] header, byte[] row) {
        byte[] length = new byte[2];
        int lengthSize = putShort(length, 0, (short) (end - start));
        // Counts PREFIX and ROW, the header bytes, the compact length and the dots; a row of 300
        // dot bytes gets the two-byte length C1 2C.
        byte[] bytes = new byte[2 + headerLength + lengthSize + end - start];
        bytes[0] = PREFIX;
        bytes[1] = ROW;
        System.arraycopy(header, 0, bytes, 2, headerLength);
        System.arraycopy(length, 0, bytes, 2 + headerLength, lengthSize);
        System.arraycopy(row, start, bytes, 2 + headerLength + lengthSize, end - start);
        this.raw = bytes;
        this.data = bytes;
    }

    private PrinterCommand(byte[] raw) {
        this.raw = raw;
        this.data = raw;
    }

    public static PrinterCommand ofLength(int length, byte[] bytes) {
        // Copies the first length bytes; if length exceeds bytes.length, copyOf pads the end with
        // zeros.
        return new PrinterCommand(java.util.Arrays.copyOf(bytes, length));
    }

    public static PrinterCommand wrap(byte[] bytes) {
        // Keeps the caller's array without copying it, so later writes to that array change what
        // toBytes returns.
        return new PrinterCommand(bytes);
    }

    public static PrinterCommand single(byte value) {
        return new PrinterCommand(new byte[] {value});
    }

    public static PrinterCommand escape(byte first, byte second, byte third) {
        return new PrinterCommand(new byte[] {first, second, third});
    }

    /** Writes value compactly at offset and returns the offset after it. */
    public static int putShort(byte[] buffer, int offset, short value) {
        // Masking makes a negative short positive. Values below 0xC0 take one byte. Larger values
        // set the two top marker bits and then carry bits 8 to 13 and the low byte, so only values
        // up to 0x3FFF survive whole.
        int v = value & 0xFFFF;
        if (v < 0xC0) {
            buffer[offset] = (byte) v;
            return offset + 1;
        }
        buffer[offset] = (byte) (0xC0 | ((v >> 8) & 0x3F));
        buffer[offset + 1] = (byte) v;
        return offset + 2;
    }

    public byte[] toBytes() {
        // Raw packets are returned as the same array, not a copy.
        if (raw != null) {
            return raw;
        }
        // Head, code, length, payload, tail: an empty payload gives the four bytes head, code, 00,
        // tail.
        byte[] length = new byte[2];
        int lengthSize = putShort(length, 0, (short) data.length);
        byte[] bytes = new byte[3 + lengthSize + data.length];
        bytes[0] = commandHead;
        bytes[1] = code;
        System.arraycopy(length, 0, bytes, 2, lengthSize);
        System.arraycopy(data, 0, bytes, 2 + lengthSize, data.length);
        bytes[bytes.length - 1] = commandTail;
        return bytes;
    }

    /**
     * The reply packet at the start of buffer, or null while it is incomplete. Throws when the
     * bytes cannot be a packet.
     */
    public static PrinterCommand parse(int length, byte[] buffer) throws InvalidObjectException {
        // The head, the code and the first length byte are all needed before the size of the
        // length field is known.
        if (length < 3) {
            return null;
        }
        if (buffer[0] != LEADING_BYTE) {
            throw new InvalidObjectException("not a packet");
        }
        int first = buffer[2] & 0xFF;
        // A first length byte of 0xC0 or more means a second length byte follows at index 3.
        int lengthSize = first < 0xC0 ? 1 : 2;
        // With a two-byte length, index 3 must already be buffered before it can be read.
        if (length < 2 + lengthSize) {
            return null;
        }
        // For the two-byte form, C1 2C gives (0x01 << 8) | 0x2C = 300.
        int payloadLength = lengthSize == 1 ? first : ((first & 0x3F) << 8) | (buffer[3] & 0xFF);
        // A 2-byte payload with a one-byte length makes a total of 6: head, code, length, two
        // payload bytes and tail.
        int total = 3 + lengthSize + payloadLength;
        if (length < total) {
            return null;
        }
        // The tail is compared with LEADING_BYTE, whatever commandTail holds.
        if (buffer[total - 1] != LEADING_BYTE) {
            throw new InvalidObjectException("bad packet tail");
        }
        byte[] payload = new byte[payloadLength];
        System.arraycopy(buffer, 2 + lengthSize, payload, 0, payloadLength);
        // Only the first total bytes are read; any bytes after them stay in buffer untouched.
        return new PrinterCommand(buffer[1], payload);
    }
}
