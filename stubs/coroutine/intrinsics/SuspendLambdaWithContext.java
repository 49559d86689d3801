// Stand-in for kotlin.coroutines ContinuationImpl with a context (a library fragment no job reaches): called members only.
package coroutine.intrinsics;

import coroutine.context.Continuation;
import coroutine.context.CoroutineContext;
import coroutine.impl.SuspendLambdaBase;

public final class SuspendLambdaWithContext extends SuspendLambdaBase {
    public final CoroutineContext context;

    public SuspendLambdaWithContext(Continuation completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
