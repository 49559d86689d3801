// Stand-in for kotlin.coroutines ContinuationImpl (a library fragment no job reaches): called members only.
package p1;

public abstract class c_2 implements n1.d_2 {
    public final n1.d_2 completion;

    protected c_2(n1.d_2 completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);
}
