/*
 * Iterator over an arithmetic run of ints that yields boxed values from next and refuses remove.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public int next;
    public final int finalElement;
    public boolean hasNext;
    public final int step;

    /**
     * Steps from start toward last inclusive; an empty range starts with hasNext false.
     */
    public IntProgressionIterator(int start, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // Emptiness depends on direction: 1..3 step 1 has values, 5..3 step 1 has none, and 5..3
        // step -1 has values.
        this.hasNext = step > 0 ? start <= last : start >= last;
        // An empty run parks next on last, so the first next() takes the last-value branch and
        // throws.
        this.next = !this.hasNext ? last : start;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Object next() {
        int value = this.next;
        // Reaching last clears hasNext, so last is returned once and any further next throws
        // NoSuchElementException.
        if (value != this.finalElement) {
            // Iteration stops only at a value equal to finalElement, so last must be start plus a
            // whole number of steps; e.g. 1..5 step 2 yields 1, 3, 5.
            this.next = this.step + value;
            return value;
        }
        if (!this.hasNext) {
            throw new NoSuchElementException();
        }
        this.hasNext = false;
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
