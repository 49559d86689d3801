/*
 * Holds the step, source, buffer, flag, result and label across a suspension of D1.t_2.b, which
 * invokeSuspend calls again with null, null, false and itself.
 */
package app.coroutine;

public final class ResumeStateF extends p1.c_2 {
    public Step step;
    public C1.s_2 source;
    public C1.b buffer;
    public boolean flag;
    public Object result;
    public int label;

    public ResumeStateF(n1.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return D1.t_2.b(null, null, false, this);
    }
}
