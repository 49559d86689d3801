// Stand-in for kotlin.coroutines ContinuationInterceptor (a library fragment no job reaches): called members only.
package coroutine.context;

public interface ContinuationInterceptorElement extends CoroutineContextElement {
}
