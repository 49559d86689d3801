// Stand-in for kotlin.coroutines CoroutineContext (a library fragment no job reaches): called members only.
package coroutine.context;

import u1.p_2;

public interface CoroutineContext {
    CoroutineContextElement get(CoroutineContextKey key);

    Object fold(Object initial, p_2 operation);

    CoroutineContext plus(CoroutineContext context);

    CoroutineContext minusKey(CoroutineContextKey key);
}
