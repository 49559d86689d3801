/*
 * Holds a saved object, a step, the last result and a label for a suspended owner.e call,
 * re-entered with null and itself on resume.
 */
package app.coroutine;

public final class ResumeStateH extends p1.c_2 {
    public Object result;
    public int label;
    public Object saved;
    public Step step;
    public final D1.i_2 owner;

    public ResumeStateH(D1.i_2 owner, n1.d_2 continuation) {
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
