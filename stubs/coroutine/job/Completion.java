// Stand-in for a kotlinx-coroutines completion (a library fragment no job reaches): called members only.
package coroutine.job;

import coroutine.context.Continuation;

public interface Completion extends Continuation {
}
