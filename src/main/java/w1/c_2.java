package w1;

public final class c_2 extends a_2 {
    static {
        new c_2(1, 0, 1);
    }

    public c_2(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object other) {
        // All empty ranges equal each other regardless of bounds, matching the -1 hash.
        return other instanceof c_2 && (isEmpty() && ((c_2) other).isEmpty() || this.e == ((c_2) other).e && this.f == ((c_2) other).f);
    }

    @Override
    public final int hashCode() {
        return isEmpty() ? -1 : (this.e * 31) + this.f;
    }

    @Override
    public final boolean isEmpty() {
        // Inclusive bounds: 3..3 holds one value, 4..3 is empty.
        return this.e > this.f;
    }

    @Override
    public final String toString() {
        return this.e + ".." + this.f;
    }
}
