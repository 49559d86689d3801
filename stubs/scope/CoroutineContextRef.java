// Stand-in for a kotlinx-coroutines scope coroutine (a library fragment no job reaches): called members only.
package scope;

public interface CoroutineContextRef {
    Object makeCompletingOnce(Object state);
}
