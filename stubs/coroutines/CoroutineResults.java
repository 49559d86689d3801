// Stand-in for kotlinx-coroutines JobSupport state markers (a library fragment no job reaches): called members only.
package coroutines;

public final class CoroutineResults {
    public static final Object COMPLETING_WAITING_CHILDREN = new Object();

    public static Object unboxState(Object state) {
        // Returns the state as given, while kotlinx unwraps an IncompleteStateBox.
        return state;
    }
}
