/*
 * Fills a 256-entry table once, at class load, so a byte's set-bit count is one lookup, e.g. 0xF0
 * gives 4.
 */
package bluetooth.core;

/** lengths[b] is the number of set bits in byte b (black dots). */
public final class RunLengthTable {
    public static final int[] lengths = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            lengths[i] = Integer.bitCount(i);
        }
    }
}
