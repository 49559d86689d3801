/*
 * Buffers bytes in a growable array: position counts the bytes written so far, and next links
 * chunks into a ChunkList.
 */
package app.dzprinter;

/** One chunk of bytes queued for the printer: data, the bytes used so far, and the next chunk. */
public final class OutputChunk {
    public byte[] data;
    public int position;
    public OutputChunk next;

    public OutputChunk(int capacity, int unused) {
        this.data = new byte[capacity];
    }

    public OutputChunk(int capacity, byte unused) {
        this.data = new byte[capacity];
    }

    /** Appends one byte, growing the chunk when it is full. */
    public boolean accepts(byte value) {
        if (position >= data.length) {
            // Doubles the array, with a floor of 16, so a zero-capacity chunk grows to 16 bytes
            // and a 16-byte chunk grows to 32.
            data = java.util.Arrays.copyOf(data, Math.max(16, data.length * 2));
        }
        data[position++] = value;
        return true;
    }
}
