// Stand-in for kotlin Unit as a Result value (a library fragment no job reaches): called members only.
package coroutine.result;

public final class Result {
    public static final Result INSTANCE = new Result();
}
