// Stand-in for kotlinx-coroutines DispatchedContinuation resume helper (a library fragment no job reaches): called members only.
package coroutine.dispatch;

import coroutine.context.Continuation;

public final class ContinuationHelper {
    public static void resume(Object result, Continuation continuation) {
        continuation.resumeWith(result);
    }
}
