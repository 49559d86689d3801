/*
 * Holds a saved i1.o_2, the last result and a label for another suspended D1.k_2 e call, resumed
 * by calling owner.e with null and itself.
 */
package app.coroutine;

public final class ResumeStateN extends p1.c_2 {
    public Object result;
    public int label;
    public i1.o_2 saved;
    public final D1.k_2 owner;

    public ResumeStateN(D1.k_2 owner, n1.d_2 continuation) {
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
