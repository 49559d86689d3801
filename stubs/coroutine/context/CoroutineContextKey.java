// Stand-in for kotlin.coroutines CoroutineContext.Key (a library fragment no job reaches): called members only.
package coroutine.context;

public interface CoroutineContextKey {
}
