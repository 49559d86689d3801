// Stand-in for Kotlin's NoWhenBranchMatchedException (a library fragment no job reaches): called members only.
package coroutines;

public final class NoMatchException extends RuntimeException {
}
