/*
 * Holds a saved C1.r_2, the last result and a label for a suspended owner.a call, and on resume
 * re-enters owner.a with null and itself.
 */
package app.coroutine;

public final class ResumeStateB extends p1.c_2 {
    public C1.r_2 saved;
    public Object result;
    public int label;
    public final D1.c_2 owner;

    public ResumeStateB(D1.c_2 owner, p1.c_2 continuation) {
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
