/*
 * Two fold functions chosen by type. Mode 0 joins elements into a comma-separated string. The
 * other mode adds an element to an accumulated context, replacing any element with the same key
 * and keeping the continuation interceptor last.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;
import checks.Checks;

public final class ContextFolder implements Function2 {
    public final int type;

    public ContextFolder(int i) {
        this.type = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.type) {
            case 0:
                String str = (String) obj;
                CoroutineContextElement coroutineContextElement = (CoroutineContextElement) obj2;
                Checks.checkNotNullParameter("acc", str);
                Checks.checkNotNullParameter("element", coroutineContextElement);
                // For example, folding A and then B from "" gives "A" and then "A, B".
                if (str.length() == 0) {
                    return coroutineContextElement.toString();
                }
                return str + ", " + coroutineContextElement;
            default:
                CoroutineContext coroutineContext = (CoroutineContext) obj;
                CoroutineContextElement coroutineContextElement2 = (CoroutineContextElement) obj2;
                Checks.checkNotNullParameter("acc", coroutineContext);
                Checks.checkNotNullParameter("element", coroutineContextElement2);
                // Removing the same key first means the new element replaces the old one.
                CoroutineContext coroutineContextMinusKey = coroutineContext.minusKey(coroutineContextElement2.getKey());
                EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.INSTANCE;
                if (coroutineContextMinusKey == emptyCoroutineContext) {
                    // If only the replaced element was left, the result is the new element alone.
                    return coroutineContextElement2;
                }
                ContinuationInterceptorKey continuationInterceptorKey = ContinuationInterceptorKey.INSTANCE;
                ContinuationInterceptorElement continuationInterceptorElement = (ContinuationInterceptorElement) coroutineContextMinusKey.get(continuationInterceptorKey);
                if (continuationInterceptorElement == null) {
                    return new CombinedContext(coroutineContextMinusKey, coroutineContextElement2);
                }
                // keep the interceptor as the outermost element
                CoroutineContext withoutInterceptor = coroutineContextMinusKey.minusKey(continuationInterceptorKey);
                return withoutInterceptor == emptyCoroutineContext ? new CombinedContext(coroutineContextElement2, continuationInterceptorElement) : new CombinedContext(new CombinedContext(withoutInterceptor, coroutineContextElement2), continuationInterceptorElement);
        }
    }
}
