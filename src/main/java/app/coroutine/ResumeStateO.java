/*
 * Holds the owner, a payload, the last result and a label for a suspended i1.o_2 a call;
 * invokeSuspend records the result, sets the label's top bit and re-enters owner.a.
 */
package app.coroutine;

public final class ResumeStateO extends p1.c_2 {
    public i1.o_2 savedOwner;
    public Object result;
    public int label;
    public Object payload;
    public final i1.o_2 owner;

    public ResumeStateO(i1.o_2 owner, n1.d_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.a(null, this);
    }
}
