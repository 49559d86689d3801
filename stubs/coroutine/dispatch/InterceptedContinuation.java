// Stand-in for kotlinx-coroutines DispatchedContinuation (a library fragment no job reaches): called members only.
package coroutine.dispatch;

import coroutine.context.Continuation;
import coroutine.context.CoroutineContext;
import coroutine.job.Dispatcher;

public final class InterceptedContinuation implements Continuation {
    public final Dispatcher dispatcher;
    public final Continuation continuation;

    public InterceptedContinuation(Dispatcher dispatcher, Continuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        // Resumes in place, while kotlinx's DispatchedContinuation dispatches through its
        // dispatcher when needed.
        continuation.resumeWith(result);
    }
}
