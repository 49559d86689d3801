/*
 * Holds the owner, a step, a D1.u_2 state, a V handle, a saved object, the last result and a label
 * for a suspended owner.e call.
 */
package app.coroutine;

import A1.V;

public final class ResumeStateR extends p1.c_2 {
    public D1.s_2 savedOwner;
    public Step step;
    public D1.u_2 state;
    public V handle;
    public Object saved;
    public Object result;
    public int label;
    public final D1.s_2 owner;

    public ResumeStateR(D1.s_2 owner, n1.d_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Whatever owner.e returns is dropped; invokeSuspend always reports COROUTINE_SUSPENDED to
        // its caller.
        this.owner.e(null, this);
        return kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
