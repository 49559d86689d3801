/*
 * Holds the owner, a step, a saved E1.m, the last result and a label for a suspended D1.k_2 e
 * call; resuming calls owner.e with null and itself.
 */
package app.coroutine;

public final class ResumeStateJ extends p1.c_2 {
    public Object result;
    public int label;
    public D1.k_2 savedOwner;
    public Step step;
    public E1.m saved;
    public final D1.k_2 owner;

    public ResumeStateJ(D1.k_2 owner, n1.d_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.e(null, this);
    }
}
