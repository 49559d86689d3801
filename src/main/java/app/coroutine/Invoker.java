/*
 * Declares one operation that runs a Step under a given continuation.
 */
package app.coroutine;

public interface Invoker {
    Object invoke(Step step, n1.d_2 continuation);
}
