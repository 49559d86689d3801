/*
 * Maps a printer address type number to its short name; any number other than 1 or 2 gives
 * UNKNOWN, never null.
 */
package addressing;

/** Names of the printer address types: 1 classic SPP, 2 BLE. */
public final class AddressTypes {
    private AddressTypes() {
    }

    public static String nameOf(int type) {
        switch (type) {
            case 1:
                return "SPP";
            case 2:
                return "BLE";
            default:
                return "UNKNOWN";
        }
    }
}
