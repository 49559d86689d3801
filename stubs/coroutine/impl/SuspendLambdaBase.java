// Stand-in for kotlin.coroutines BaseContinuationImpl (a library fragment no job reaches): called members only.
package coroutine.impl;

import coroutine.context.Continuation;
import coroutine.context.CoroutineContext;

public abstract class SuspendLambdaBase implements Continuation {
    public final Continuation completion;

    protected SuspendLambdaBase(Continuation completion) {
        this.completion = completion;
    }

    public Continuation create(Object receiver, Continuation completion) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        // Forwards the result unchanged, while Kotlin's BaseContinuationImpl first runs
        // invokeSuspend with it.
        completion.resumeWith(result);
    }
}
