/*
 * Base for a context element that is also a one-entry context keyed by its own key. fold applies
 * the function once, to this element. plus merges another context through ContextFolder mode 1.
 * get and minusKey look up this single element through DeviceUtils.
 */
package coroutine.context;

import app.device.DeviceUtils;
import kotlin.jvm.functions.Function2;
import checks.Checks;

public abstract class AbstractCoroutineContextElement implements CoroutineContextElement {
    public final CoroutineContextKey key;

    public AbstractCoroutineContextElement(CoroutineContextKey coroutineContextKey) {
        this.key = coroutineContextKey;
    }

    @Override // coroutine.context.CoroutineContext
    public CoroutineContextElement get(CoroutineContextKey coroutineContextKey) {
        return DeviceUtils.findEntry(this, coroutineContextKey);
    }

    @Override // coroutine.context.CoroutineContext
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        Checks.checkNotNullParameter("context", coroutineContext);
        // Adding the empty context returns this element unchanged.
        if (coroutineContext == EmptyCoroutineContext.INSTANCE) {
            return this;
        }
        // Folding the other context onto this one lets its elements replace same-key elements
        // here.
        return (CoroutineContext) coroutineContext.fold(this, new ContextFolder(1));
    }

    @Override // coroutine.context.CoroutineContextElement
    public final CoroutineContextKey getKey() {
        return this.key;
    }

    @Override // coroutine.context.CoroutineContext
    public final Object fold(Object r, Function2 function2) {
        return function2.invoke(r, this);
    }

    @Override // coroutine.context.CoroutineContext
    public CoroutineContext minusKey(CoroutineContextKey coroutineContextKey) {
        return DeviceUtils.findEntryOrEmpty(this, coroutineContextKey);
    }
}
