// Stand-in for kotlinx-coroutines CoroutineDispatcher (a library fragment no job reaches): called members only.
package coroutine.job;

import coroutine.context.ContinuationInterceptorElement;

public interface Dispatcher extends ContinuationInterceptorElement {
}
