package w1;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class b implements Iterator {
    public int h;
    public final int f;
    public boolean g;
    public final int e;

    /**
     * Steps from start toward last inclusive; an empty range starts with hasNext false.
     */
    public b(int start, int last, int step) {
        this.e = step;
        this.f = last;
        this.g = step > 0 ? start <= last : start >= last;
        this.h = !this.g ? last : start;
    }

    @Override
    public final boolean hasNext() {
        return this.g;
    }

    @Override
    public final Object next() {
        int value = this.h;
        // Reaching last clears g, so last is returned once and any further next throws
        // NoSuchElementException.
        if (value != this.f) {
            this.h = this.e + value;
            return value;
        }
        if (!this.g) {
            throw new NoSuchElementException();
        }
        this.g = false;
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
