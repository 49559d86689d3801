/*
 * Holds a fixed three-entry int array, values 1 to 3 in order.
 */
package bluetooth.core;

/** Switch map over the hex-dump separators (none, space, ", 0x"). */
public final class HexSwitchMap {
    public static final int[] mapping = {1, 2, 3};
}
