/*
 * Context with no elements, shared as the single INSTANCE. get finds nothing, plus returns the
 * other context, minusKey returns itself, and fold returns the initial value untouched.
 */
package coroutine.context;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;
import checks.Checks;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /**
     * AbstractCoroutineContextElement.plus and ContextFolder compare against this instance with
     * ==.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override // coroutine.context.CoroutineContext
    public final CoroutineContextElement get(CoroutineContextKey coroutineContextKey) {
        Checks.checkNotNullParameter("key", coroutineContextKey);
        return null;
    }

    @Override // coroutine.context.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        Checks.checkNotNullParameter("context", coroutineContext);
        // Empty plus any context is just that context.
        return coroutineContext;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // coroutine.context.CoroutineContext
    public final Object fold(Object r, Function2 function2) {
        // There are no elements, so the function is never called.
        return r;
    }

    @Override // coroutine.context.CoroutineContext
    public final CoroutineContext minusKey(CoroutineContextKey coroutineContextKey) {
        Checks.checkNotNullParameter("key", coroutineContextKey);
        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
