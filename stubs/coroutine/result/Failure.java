// Stand-in for kotlin Result.Failure (a library fragment no job reaches): called members only.
package coroutine.result;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
