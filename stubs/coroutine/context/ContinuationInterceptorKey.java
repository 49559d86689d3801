// Stand-in for kotlin.coroutines ContinuationInterceptor.Key (a library fragment no job reaches): called members only.
package coroutine.context;

public final class ContinuationInterceptorKey implements CoroutineContextKey {
    public static final ContinuationInterceptorKey INSTANCE = new ContinuationInterceptorKey();
}
