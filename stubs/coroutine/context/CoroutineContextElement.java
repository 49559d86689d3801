// Stand-in for kotlin.coroutines CoroutineContext.Element (a library fragment no job reaches): called members only.
package coroutine.context;

public interface CoroutineContextElement extends CoroutineContext {
    CoroutineContextKey getKey();
}
