// Stand-in for kotlin.coroutines ContinuationImpl (a library fragment no job reaches): called members only.
package coroutine.impl;

import coroutine.context.Continuation;

public abstract class InterceptableContinuation implements Continuation {
    public Continuation intercepted;
}
