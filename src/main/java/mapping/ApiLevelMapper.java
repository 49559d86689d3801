/*
 * Static helpers: a zero-filled int array of a given size, and a shift from one-based to
 * zero-based index (1 gives 0).
 */
package mapping;

/** Enums compiled to ints: constant n (from 1) has ordinal n - 1. */
public final class ApiLevelMapper {
    private ApiLevelMapper() {
    }

    /** One slot per constant, for switch maps. */
    public static int[] values(int count) {
        return new int[count];
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
