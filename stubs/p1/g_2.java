// Stand-in for kotlin.coroutines SuspendLambda (a library fragment no job reaches): called members only.
package p1;

public abstract class g_2 extends c_2 {
    public final int arity;

    protected g_2(int arity, n1.d_2 completion) {
        super(completion);
        this.arity = arity;
    }

    public abstract n1.d_2 create(Object value, n1.d_2 completion);
}
