/*
 * Keeps an error, the last result and a label across a suspension of D1.t_2.a, and resumes by
 * calling it with three nulls and itself.
 */
package app.coroutine;

public final class ResumeStateG extends p1.c_2 {
    public Throwable error;
    public Object result;
    public int label;

    public ResumeStateG(n1.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return D1.t_2.a(null, null, null, this);
    }
}
