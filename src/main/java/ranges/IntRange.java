/*
 * A closed int range over IntProgression whose equality, hash and text use only first and last.
 */
package ranges;

public final class IntRange extends IntProgression {
    static {
        new IntRange(1, 0, 1);
    }

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object other) {
        // All empty ranges equal each other regardless of bounds, matching the -1 hash.
        return other instanceof IntRange && (isEmpty() && ((IntRange) other).isEmpty() || this.first == ((IntRange) other).first && this.last == ((IntRange) other).last);
    }

    @Override
    public final int hashCode() {
        // Example: 2..5 hashes to 2 * 31 + 5 = 67; every empty range hashes to -1.
        return isEmpty() ? -1 : (this.first * 31) + this.last;
    }

    @Override
    public final boolean isEmpty() {
        // Inclusive bounds: 3..3 holds one value, 4..3 is empty.
        return this.first > this.last;
    }

    @Override
    public final String toString() {
        // The step never appears, and an empty range prints its bounds as they are, e.g. "1..0".
        return this.first + ".." + this.last;
    }
}
