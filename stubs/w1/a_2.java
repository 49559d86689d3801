// Stand-in for kotlin.ranges IntProgression (a library fragment no job reaches): called members only.
package w1;

public class a_2 {
    public final int e;
    public final int f;
    public final int g;

    public a_2(int start, int endInclusive, int step) {
        this.e = start;
        this.f = endInclusive;
        this.g = step;
    }

    public boolean isEmpty() {
        return g > 0 ? e > f : e < f;
    }
}
