// Stand-in for a kotlinx-coroutines flow (a library fragment no job reaches): called members only.
package app.flow;

public interface Logger {
}
