/*
 * Holds a mutable position and flags pair, plus static helpers that render values as fixed-width
 * upper-case hex and join two bytes into a 16-bit value.
 */
package bluetooth.core;

/** A read/write cursor over a byte buffer, and the SDK's hex and 16-bit helpers. */
public final class FlagFormatter {
    public int position;
    /** Flags a drawing parameter can carry as a FlagFormatter. */
    public int flags;

    public FlagFormatter() {
    }

    public FlagFormatter(int position) {
        this.position = position;
    }

    /** One byte as hex digits, with a 0x prefix when asked; digits is 1 or 2 per byte. */
    public static String toHex(byte value, boolean prefix, int bytes) {
        // Masking first keeps negative bytes positive: (byte) 0xAB is -85, becomes 171, and with
        // bytes 1 and prefix gives "0xAB".
        return format(value & 0xFF, bytes, prefix);
    }

    /** value as bytes * 2 upper-case hex digits, with a 0x prefix when asked. */
    public static String format(int value, int bytes, boolean prefix) {
        String digits = String.format("%0" + (bytes * 2) + "X", value);
        return prefix ? "0x" + digits : digits;
    }

    /** A 16-bit value from its low and high bytes. */
    public static int combine(byte low, byte high) {
        // Example: low 0x34 and high 0x12 give 0x1234; the masks stop a negative byte from
        // sign-extending into the upper bits.
        return (low & 0xFF) | ((high & 0xFF) << 8);
    }
}
