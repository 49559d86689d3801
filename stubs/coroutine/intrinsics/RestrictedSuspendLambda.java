// Stand-in for kotlin.coroutines RestrictedContinuationImpl (a library fragment no job reaches): called members only.
package coroutine.intrinsics;

import coroutine.context.Continuation;
import coroutine.impl.SuspendLambdaBase;

public final class RestrictedSuspendLambda extends SuspendLambdaBase {
    public RestrictedSuspendLambda(Continuation completion) {
        super(completion);
    }
}
