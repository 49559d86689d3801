// Stand-in for kotlin.ranges IntProgression (a library fragment no job reaches): called members only.
package ranges;

public class IntProgression {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        // Kotlin trims last to the final element the step reaches; this stub keeps endInclusive as
        // given.
        this.last = endInclusive;
        this.step = step;
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }
}
