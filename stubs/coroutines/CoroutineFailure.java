// Stand-in for kotlinx-coroutines CompletedExceptionally (a library fragment no job reaches): called members only.
package coroutines;

public final class CoroutineFailure {
    public final Throwable exception;
    public final boolean handled;

    public CoroutineFailure(Throwable exception, boolean handled) {
        this.exception = exception;
        this.handled = handled;
    }
}
