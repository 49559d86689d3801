/*
 * Keeps a shared ref, a StepAdapter, the last result and a label across a suspension of D1.t_2.c,
 * which resuming calls with null and itself.
 */
package app.coroutine;

public final class ResumeStateQ extends p1.c_2 {
    public kotlin.jvm.internal.Ref.ObjectRef ref;
    public StepAdapter adapter;
    public Object result;
    public int label;

    public ResumeStateQ(n1.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return D1.t_2.c(null, this);
    }
}
