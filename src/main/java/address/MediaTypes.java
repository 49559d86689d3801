/*
 * Lists the media codes a printer may report, 1 gap, 2 black mark, 3 continuous, in a new array on
 * every call.
 */
package address;

/** The media (paper) types a text-command printer reports, as numbers from 1. */
public final class MediaTypes {
    private MediaTypes() {
    }

    /** Index = the printer's media code: 1 gap, 2 black mark, 3 continuous. */
    public static int[] values() {
        return new int[] {1, 2, 3};
    }
}
