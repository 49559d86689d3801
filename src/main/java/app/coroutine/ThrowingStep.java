/*
 * A Step that ignores its input and always throws the throwable it was built with, checked or not,
 * without wrapping it.
 */
package app.coroutine;

public final class ThrowingStep implements Step {
    public final Throwable error;

    public ThrowingStep(Throwable error) {
        this.error = error;
    }

    @Override
    public final Object step(Object ignored, n1.d_2 continuation) {
        throw ThrowingStep.<RuntimeException>sneakyThrow(this.error);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked throwable passes through; the declared return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
