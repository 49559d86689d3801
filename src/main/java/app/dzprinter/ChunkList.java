/*
 * Links OutputChunk nodes from head to tail; totalBytes walks the next links and sums each chunk's
 * used position, not its capacity.
 */
package app.dzprinter;

/** The chunks of one rendered page, in order. */
public final class ChunkList {
    public OutputChunk head;
    public OutputChunk tail;

    public int totalBytes() {
        int total = 0;
        for (OutputChunk chunk = head; chunk != null; chunk = chunk.next) {
            total += chunk.position;
        }
        return total;
    }
}
