/*
 * Declares a context getter and resumeWith, which takes one result object.
 */
package coroutine.context;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
