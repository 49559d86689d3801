/*
 * Holds the owner, a saved object, the last result and a label for a suspended D1.m a call,
 * resumed through owner.a with null and itself.
 */
package app.coroutine;

public final class ResumeStateL extends p1.c_2 {
    public D1.m savedOwner;
    public Object saved;
    public Object result;
    public int label;
    public final D1.m owner;

    public ResumeStateL(D1.m owner, n1.d_2 continuation) {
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
