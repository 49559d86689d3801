// Stand-in for kotlinx-coroutines flow helpers (FlowKt) (a library fragment no job reaches): called members only.
package D1;

public final class t_2 {
    /**
     * Returns COROUTINE_SUSPENDED at once and never resumes the continuation, whereas FlowKt's
     * helpers run the flow and resume it.
     */
    public static Object a(Object first, Object second, Object third, n1.d_2 continuation) {
        return kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    public static Object b(Object first, Object second, boolean flag, n1.d_2 continuation) {
        return kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    public static Object c(Object first, n1.d_2 continuation) {
        return kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
